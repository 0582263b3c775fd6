/*
 * Tests the self-update flow against releases published on the backend. A newer vault release is
 * offered, downloaded into the app's cache and handed to the installer through a content URI. An
 * older vault release, and a release for an app that is not installed, make UpdateManager.check
 * return nothing. A file that is too short or made of random bytes makes the update fail, and no
 * large file is kept.
 */
package com.velrevik.vault

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.update.UpdateManager
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import com.velrevik.core.update.R as UpdateR

/** The self-update prompt, download and hand-off to the installer. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host()
    // The resource APK the build makes is a real archive of this app's package.
    private val apk = File("target/vault-res.apk").readBytes()

    @After fun close() = host.close()

    private fun text(id: Int, vararg args: Any) = host.context.getString(id, *args)

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        // Version code 92 counts as newer than the installed build, since the prompt appears; the
        // second test shows that 91 does not.
        host.backend.updates.publish("vault", 92, "0.1.92", apk)
        val activity = host.launch().get()
        compose.waitForText(text(UpdateR.string.update_ready, "Velrevik Vault", "0.1.92"))
        compose.tap(text(UpdateR.string.update_install))
        // The installer start is looked for on the application's shadow, not the activity's, so
        // the wait polls there.
        compose.waitUntil(20_000) { shadowOf(activity.application).peekNextStartedActivity() != null }
        val install = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The URI has the app's own updates authority, and read permission is granted so the
        // receiving installer can open it.
        assertEquals("com.velrevik.vault.updates", install.data!!.authority)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val saved = File(activity.cacheDir, "updates").listFiles()!!.single()
        // The saved file must match the published bytes exactly.
        assertTrue(apk.contentEquals(saved.readBytes()))
        // After the hand-off, the update prompt leaves the screen.
        compose.waitUntil(10_000) { compose.gone(text(UpdateR.string.update_title)) }
    }

    @Test
    fun onlyHigherVersionsOfInstalledAppsAreOffered() {
        host.backend.updates.publish("vault", 91, "0.1.91", apk)
        // Release 500 for mail is not offered despite its much higher code, because only apps
        // installed here are considered.
        host.backend.updates.publish("mail", 500, "5.0", apk)
        assertEquals(emptyList<Any>(), runBlocking { UpdateManager(host.context).check() })
    }

    @Test
    fun aShortOrForeignFileIsRejected() {
        // Ten bytes are too few to be an archive, so the install fails.
        host.backend.updates.publish("vault", 92, "0.1.92", ByteArray(10))
        host.launch()
        compose.waitForText(text(UpdateR.string.update_title))
        compose.tap(text(UpdateR.string.update_install))
        compose.waitForText(text(UpdateR.string.update_failed), substring = true)
        // 1.2 MB of seeded random bytes is large but not an archive of this app's package, so it
        // fails too.
        host.backend.updates.publish("vault", 92, "0.1.92", Random(7).nextBytes(1_200_000))
        compose.tap(text(UpdateR.string.update_install))
        compose.waitForText(text(UpdateR.string.update_failed), substring = true)
        // No file over 1,000,000 bytes is left in the cache, so the rejected 1.2 MB download was
        // not kept.
        assertEquals(0, File(host.context.cacheDir, "updates").listFiles()!!.count { it.length() > 1_000_000 })
    }
}
