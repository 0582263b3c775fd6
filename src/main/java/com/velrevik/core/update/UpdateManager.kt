package com.velrevik.core.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.utils.io.jvm.javaio.copyTo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * In-app APK updater. Polls the update manifest (manifest.json), compares
 * versionCodes against what's installed on this device, and can download
 * and install whichever APKs are newer.
 */
class UpdateManager(private val context: Context) {

    private val client = HttpClient(OkHttp) {
        // Non-2xx responses do not throw here; check() and downloadAndInstall() test the status
        // themselves.
        expectSuccess = false
        install(HttpTimeout) {
            connectTimeoutMillis = 20_000
            // The 10-minute request limit covers the whole APK body, not just the manifest.
            requestTimeoutMillis = 600_000
        }
    }

    /** key → (pkg, label) for the apps checked for updates. */
    private val watched = listOf(
        Triple("hub", "com.velrevik.hub", "Velrevik"),
        Triple("mail", "com.velrevik.mail", "Velrevik Mail"),
        Triple("drive", "com.velrevik.drive", "Velrevik Drive"),
        Triple("vault", "com.velrevik.vault", "Velrevik Vault"),
    )

    /** Apps with a newer version available. Empty when the manifest request
     *  returns a non-success status. */
    suspend fun check(): List<AvailableUpdate> = withContext(Dispatchers.IO) {
        // Cache-bust so the latest manifest is fetched rather than a cached copy.
        val url = HttpClientFactory.resolve("https://updates.example/apps/manifest.json") + "?t=${System.currentTimeMillis()}"
        val response = client.get(url)
        if (!response.status.isSuccess()) return@withContext emptyList()
        // A manifest without "apps" decodes to an empty map and yields no updates; malformed JSON
        // throws to the caller.
        val manifest = HttpClientFactory.json.decodeFromString(
            UpdateManifest.serializer(),
            response.bodyAsText()
        )
        watched.mapNotNull { (key, pkg, label) ->
            val release = manifest.apps[key] ?: return@mapNotNull null
            // Apps not installed on this device are never offered.
            val installed = installedVersionCode(pkg) ?: return@mapNotNull null
            // Only a strictly higher versionCode counts; an equal one is not an update.
            if (release.versionCode > installed) AvailableUpdate(label, release) else null
        }
    }

    private fun installedVersionCode(pkg: String): Int? = try {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(pkg, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    /** Streams the APK into cacheDir/updates/ and hands it to the system
     *  package installer via FileProvider. */
    suspend fun downloadAndInstall(update: AvailableUpdate) {
        val file = withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            // The label hash keeps different apps at the same versionCode from sharing a file; a
            // repeat download of the same one truncates and overwrites it.
            val out = File(dir, "update-${update.release.versionCode}-${update.appLabel.hashCode()}.apk")
            val resp = client.get(update.release.url)
            if (!resp.status.isSuccess()) error("Download failed (${resp.status.value})")
            out.outputStream().use { sink -> resp.bodyAsChannel().copyTo(sink) }
            // Reject files too small to be a real APK.
            if (out.length() < 1_000_000) error("Download incomplete")
            // The archive must be the app this update was offered for, so the system
            // installer treats it as an update and enforces the installed signer.
            val expectedPkg = watched.firstOrNull { it.third == update.appLabel }?.second
            val archivePkg = context.packageManager.getPackageArchiveInfo(out.path, 0)?.packageName
            // An unknown label or an unparsable archive (null package info) is rejected as well.
            if (expectedPkg == null || archivePkg != expectedPkg) {
                out.delete()
                error("Downloaded package does not match ${update.appLabel}")
            }
            out
        }
        // getUriForFile throws if this file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed when context is not an Activity; the grant lets the installer
            // read the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    }
}
