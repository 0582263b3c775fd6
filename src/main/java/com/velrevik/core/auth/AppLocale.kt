package com.velrevik.core.auth

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Applies and remembers the app language.
 *
 * On Android 13+ the OS `LocaleManager` is told the locale. Before Android 13 each context
 * is rebuilt with the stored locale via [wrap].
 */
object AppLocale {
    private const val PREFS = "velrevik_locale"
    private const val LEGACY_PREFS = "drive_locale"
    private const val KEY = "language"

    private val supported get() = VELREVIK_LOCALE_TAGS

    /** Apply [language] (null = follow the system). Returns true if the locale changed. */
    fun apply(context: Context, language: String?): Boolean {
        // A language outside the supported set becomes null, so an unknown tag means following the
        // system instead of being stored.
        val tag = language?.takeIf { it in supported }
        // saved() also filters to supported tags, so both sides are normalised. An unchanged
        // choice writes nothing and reports false, which means no recreate.
        if (tag == saved(context)) return false
        remember(context, tag)
        // Below API 33 nothing is pushed to the OS here. The stored tag takes effect only when
        // wrap() builds the next context, which is why callers recreate the activity.
        if (Build.VERSION.SDK_INT >= 33) {
            context.getSystemService(LocaleManager::class.java)?.applicationLocales =
                if (tag == null) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        }
        return true
    }

    /** As [apply], but recreates [activity] when the locale changed. */
    fun applyAndRestart(activity: Activity, language: String?) {
        if (apply(activity, language)) activity.recreate()
    }

    /** The stored tag, or null when following the system language. */
    fun saved(context: Context): String? {
        // The current store wins. The legacy store is only a fallback, so a choice saved under the
        // old file name still applies until the next remember().
        val value = prefs(context).getString(KEY, null) ?: legacyPrefs(context).getString(KEY, null)
        return value?.takeIf { it in supported }
    }

    /**
     * Wrap a base context for locale. On API 33+ this is a no-op;
     * on older releases we rebuild the context with the stored locale.
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base
        val tag = saved(base) ?: return base
        val locale = Locale.forLanguageTag(tag)
        // This changes the process-wide default locale, not just this context.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration).apply {
            setLocale(locale)
            setLayoutDirection(locale)
        }
        return base.createConfigurationContext(config)
    }

    private fun remember(context: Context, tag: String?) {
        val editor = prefs(context).edit()
        if (tag == null) editor.remove(KEY) else editor.putString(KEY, tag)
        editor.apply()
        // The legacy key is cleared on every write, including a reset to null. Without this, the
        // fallback in saved() would bring back an old choice.
        legacyPrefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun legacyPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
}
