/*
 * Covers AppLocale: which tags it accepts and stores, handing the choice to the system
 * LocaleManager, reading an entry kept in an older preferences file and removing it, and
 * restarting an activity. A second test checks VaultTheme's type choice per locale by composing
 * the theme under three configurations and recording the headline and body font families. The
 * handle from applyComposeWrites is disposed after each test.
 */
package com.velrevik.core.auth

import android.app.LocaleManager
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.font.FontFamily
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.vault.applyComposeWrites
import com.velrevik.vault.ui.theme.VaultTheme
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** The app language, stored, told to the OS, applied with a restart, and the type it picks. */
@RunWith(AndroidJUnit4::class)
class AppLocaleTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val applyLoop = applyComposeWrites()

    @After fun close() = applyLoop.dispose()

    @Test
    fun supportedTagsAreStoredAndToldToTheSystem() {
        // An unsupported tag returns false and stores nothing.
        assertFalse(AppLocale.apply(context, "xx-YY"))
        assertNull(AppLocale.saved(context))
        assertTrue(AppLocale.apply(context, "de"))
        assertEquals("de", AppLocale.saved(context))
        assertEquals("de", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())
        // Applying the tag that is already saved returns false, because nothing changes.
        assertFalse(AppLocale.apply(context, "de"))
        // Null clears the choice, and the system's app locale list becomes empty.
        assertTrue(AppLocale.apply(context, null))
        assertEquals("", context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags())

        // A choice kept under the old store still counts until the next one is made.
        context.getSharedPreferences("drive_locale", 0).edit().putString("language", "fr").commit()
        assertEquals("fr", AppLocale.saved(context))
        AppLocale.apply(context, "it")
        // Making a new choice removes the entry from the older file.
        assertNull(context.getSharedPreferences("drive_locale", 0).getString("language", null))

        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val first = controller.get()
        AppLocale.applyAndRestart(first, "ja")
        // The restart is posted to the main looper, so the looper is idled before checking that
        // the first activity was destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(first.isDestroyed)
    }

    @Test
    fun arabicScriptLanguagesDropTheSerif() {
        val families = mutableMapOf<String, Pair<FontFamily?, FontFamily?>>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            for (tag in listOf("en", "ar", "ur")) {
                // Copies the current configuration with only the locale changed for each tag.
                val config = Configuration(LocalConfiguration.current).apply { setLocale(Locale.forLanguageTag(tag)) }
                CompositionLocalProvider(LocalConfiguration provides config) {
                    VaultTheme(darkTheme = false) {
                        // Records the headline and body font families that the theme picked for
                        // this locale.
                        families[tag] = MaterialTheme.typography.headlineSmall.fontFamily to MaterialTheme.typography.bodyLarge.fontFamily
                    }
                }
            }
        }
        // Waits until the composition has run and filled the map.
        compose.waitForIdle()
        val (enHeadline, body) = families.getValue("en")
        // For English the headline uses a different family from the body.
        assertNotEquals(body, enHeadline)
        // Arabic and Urdu headlines use the body family instead.
        assertEquals(body, families.getValue("ar").first)
        assertEquals(body, families.getValue("ur").first)
    }
}
