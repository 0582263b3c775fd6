package com.velrevik.core.accountpanel

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.auth.VELREVIK_LOCALES
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url

/**
 * The endonym suits language pickers because speakers can find their own language; english serves
 * as a fallback label.
 */
data class PanelLanguage(
    val tag: String,      // language tag
    val endonym: String,  // name in its own language
    val english: String,  // name in English
)

/**
 * The app's language set, mapped from [VELREVIK_LOCALES].
 */
val PANEL_LANGUAGES: List<PanelLanguage> =
    VELREVIK_LOCALES.map { PanelLanguage(it.tag, it.endonym, it.english) }

/** Looks up a language by [tag], or null when it is outside the set. */
fun panelLanguage(tag: String): PanelLanguage? = PANEL_LANGUAGES.firstOrNull { it.tag == tag }

/**
 * Languages matching [query] (case-insensitive, against the tag, endonym, and English name),
 * excluding [exclude] tags. A blank query returns all candidates.
 */
fun searchPanelLanguages(query: String, exclude: List<String>): List<PanelLanguage> {
    // The query is trimmed and lowercased once; a query of only spaces therefore matches every
    // language not excluded.
    val q = query.trim().lowercase()
    return PANEL_LANGUAGES.filter { language ->
        language.tag !in exclude &&
            (q.isEmpty() ||
                listOf(language.tag, language.endonym, language.english).any {
                    it.lowercase().contains(q)
                })
    }
}

/**
 * Returns a copy of this list with the element at index [from] moved to index [to]. Out-of-range
 * indices (negative or past-the-end), or [to] equal to [from], return the list unchanged.
 */
fun <T> List<T>.moved(from: Int, to: Int): List<T> {
    // Both indices are checked against the original list; since removal and insertion keep the
    // size, any valid to is still a valid insert position. For [a, b, c], moved(0, 2) gives [b, c,
    // a].
    if (to !in indices || from !in indices || from == to) return this
    val mutable = toMutableList()
    mutable.add(to, mutable.removeAt(from))
    return mutable
}

/**
 * Reads the panel display language for [email]. Success carries the resolved tag; failure means
 * the read did not succeed.
 */
suspend fun fetchLanguage(context: Context, email: String): Result<String> {
    val body = readLanguages(context, email)
        ?: return Result.failure(IllegalStateException("language read failed"))
    return Result.success(body.language)
}

/**
 * Fetches the panel's full preferred-language list for [email], most-preferred first. Returns
 * null when the read fails. When the returned list is empty, the result falls back to the
 * resolved single [LanguageRead.language] when it is present — otherwise an empty list is returned.
 */
suspend fun fetchLanguages(context: Context, email: String): List<String>? {
    val body = readLanguages(context, email) ?: return null
    // When the list is empty, a non-null scalar becomes a one-element list; a null scalar yields
    // an empty list rather than null, so null stays reserved for a failed read.
    return body.languages.ifEmpty { listOfNotNull(body.language) }
}

/**
 * Pushes the panel's full preferred-language list for [email] (most-preferred first). On a 2xx,
 * applies the first tag to this device's in-app locale (via the activity from the [context]
 * wrapper) and returns true. A failed or non-2xx write returns false, touching nothing.
 */
suspend fun setLanguages(context: Context, email: String, tags: List<String>): Boolean {
    val ok = withClient(context, email) { client ->
        client.put {
            url("auth/language")
            setBody(LanguageListBody(languages = tags))
        }.status.value in 200..299
    } == true
    if (!ok) return false
    // An empty tags list passes null, which goes to AppLocale as the tag; the write still reports
    // success.
    applyHere(context, tags.firstOrNull())
    return true
}

/**
 * Pushes the panel display language for [email]. On a 2xx, applies the locale to this device's
 * in-app locale (via the activity from the [context] wrapper) and returns true. A failed or
 * non-2xx write returns false, touching nothing.
 */
suspend fun setLanguage(context: Context, email: String, tag: String): Boolean {
    val ok = withClient(context, email) { client ->
        client.put {
            url("auth/language")
            setBody(LanguageBody(tag))
        }.status.value in 200..299
    } == true
    if (!ok) return false
    applyHere(context, tag)
    return true
}

/**
 * Applies [tag] to the in-app locale, restarting the activity reachable from [context] when there
 * is one; otherwise just applies the locale.
 */
private fun applyHere(context: Context, tag: String?) {
    val activity = context.findActivity()
    if (activity != null) AppLocale.applyAndRestart(activity, tag) else AppLocale.apply(context, tag)
}

private fun Context.findActivity(): Activity? {
    var ctx = this
    // Walks the wrapper chain inward; a context that is not a ContextWrapper ends the loop with no
    // activity found.
    while (ctx is ContextWrapper) {
        // Checked before unwrapping because an Activity is itself a ContextWrapper.
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Reads the signed-in account's display language from the panel and applies it to this device's
 * in-app locale. Keyed on [email]; does nothing when [email] is null. Read failures are ignored.
 */
@Composable
fun SyncAccountLanguage(email: String?) {
    val context = LocalContext.current
    // Keyed on email, so the read reruns when the signed-in account changes and is cancelled when
    // the composable leaves.
    LaunchedEffect(email) {
        if (email == null) return@LaunchedEffect
        // Applies without restarting the activity, unlike the explicit set calls.
        fetchLanguage(context, email).onSuccess { AppLocale.apply(context, it) }
    }
}

/**
 * Reads the panel display-language response body for [email], or null when the read fails or the
 * status is not 2xx. Shared by [fetchLanguage] (scalar) and [fetchLanguages] (list).
 */
private suspend fun readLanguages(context: Context, email: String): LanguageRead? =
    withClient(context, email) { client ->
        val response = client.get { url("auth/language") }
        // Returning before body() keeps an error response from being decoded as LanguageRead.
        if (response.status.value !in 200..299) return@withClient null
        response.body<LanguageRead>()
    }
