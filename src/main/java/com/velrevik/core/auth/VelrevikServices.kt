package com.velrevik.core.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import java.util.Locale

/**
 * Integration with the separate hub app. Sign-in is handed off to its
 * exported sign-in activity; [signInIntent] is the only place that class
 * name is used.
 */
object VelrevikServices {

    /**
     * Package name of the hub app; also the id in the store links built by openListing.
     */
    const val PACKAGE = "com.velrevik.hub"
    const val LABEL = "Hub Services"

    private const val SIGN_IN_ACTIVITY = "com.velrevik.hub.signin.SignInActivity"
    private const val PLAY_PACKAGE = "com.android.vending"

    /**
     * Any failure of the lookup, including the package not being found, counts as not installed.
     */
    fun isInstalled(context: Context): Boolean = runCatching {
        context.packageManager.getPackageInfo(PACKAGE, 0)
    }.isSuccess

    /**
     * A readable device name: the manufacturer (first letter capitalised)
     * followed by the model, unless the model already starts with the
     * manufacturer's name. If either is empty, the other is returned as is.
     */
    fun deviceModel(): String {
        val model = Build.MODEL.orEmpty().trim()
        val maker = Build.MANUFACTURER.orEmpty().trim()
        return when {
            model.isEmpty() -> maker
            maker.isEmpty() -> model
            // Avoids doubling the name, e.g. maker "Google" and model "Google Pixel" give "Google
            // Pixel", not "Google Google Pixel".
            model.startsWith(maker, ignoreCase = true) -> model
            else -> "${maker.replaceFirstChar { it.uppercase() }} $model"
        }
    }

    /**
     * Explicit component, so only the hub's sign-in activity can receive it; starting it fails if
     * the hub app is absent.
     */
    fun signInIntent(): Intent =
        Intent().setClassName(PACKAGE, SIGN_IN_ACTIVITY)

    /**
     * Opens the store listing. With [viaPlay] the Play Store app is tried
     * first (market link, then web link), then the Play web page in any
     * handler; [webFallback] is always the last resort. Stops at the first
     * intent that starts.
     */
    fun openListing(context: Context, viaPlay: Boolean, webFallback: String) {
        val candidates = buildList {
            if (viaPlay) {
                add(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PACKAGE"))
                        .setPackage(PLAY_PACKAGE)
                )
                // Same listing as a web link, still bound to the Play Store app, for when the
                // market scheme is not handled.
                add(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE"))
                        .setPackage(PLAY_PACKAGE)
                )
                // No package set, so any browser or handler of the web link may open it.
                add(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE")))
            }
            add(Intent(Intent.ACTION_VIEW, Uri.parse(webFallback)))
        }
        // startActivity returns Unit, so a successful start stops the search; a thrown exception
        // yields null and the next candidate is tried.
        candidates.firstNotNullOfOrNull { intent ->
            runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.getOrNull()
        }
    }
}
