/*
 * Drives MainActivity's account menu and top bar against Host's backend: quick unlock when no
 * integrity verdict comes, switching and adding accounts, the theme cycle, the screenshot toggle,
 * the key fingerprint and refresh. Tests that need a vault call openAdaVault, which installs the
 * hub, signs up, sets a vault password, adds one item and launches the activity. State is checked
 * in the "vault" preferences, VaultSession, VaultKeystore, the backend and started intents, as
 * well as on screen.
 */
package com.velrevik.vault

import android.graphics.Bitmap
import android.os.Looper
import java.time.Duration
import android.graphics.Canvas
import android.view.WindowManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.data.VaultKeystore
import com.velrevik.vault.ui.theme.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Quick unlock, accounts, appearance and privacy, fingerprint and refresh. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountMenuTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host()

    @After fun close() = host.close()

    private fun text(id: Int) = host.context.getString(id)
    /**
     * The "vault" preferences hold the account email, the theme name and the capture setting that
     * the tests read.
     */
    private fun prefs() = host.context.getSharedPreferences("vault", 0)

    /** Opens the account menu and taps [entry]. */
    private fun menu(entry: String) {
        // The menu opens from the node tagged "account"; waiting for idle lets the menu render
        // before its entry is tapped.
        compose.onNode(hasTestTag("account")).performClick()
        compose.waitForIdle()
        compose.tap(entry)
    }

    private fun openAdaVault(): MainActivity {
        // The hub is installed first, so the activity gets past the screen that asks for it.
        host.installHub()
        val repo = repository(host.signUp("ada@example.com"))
        // The vault is set up and filled before launch, so the item is shown once it is unlocked.
        runBlocking { repo.setup(VAULT_PASSWORD); repo.create(repo.vaults().single(), ItemData("login", "Ada item")) }
        return host.launch().get().also { compose.waitForText("Ada item") }
    }

    @Test
    fun quickUnlockIsRefusedWithoutAnIntegrityVerdict() {
        openAdaVault()
        menu(text(R.string.quick_unlock_enable))
        // Play Integrity may answer its failure through delayed retries: let the main looper's
        // clock run while waiting.
        compose.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); ShadowToast.shownToastCount() > 0 }
        // One notice, nothing stored: the refusal path. Both attempts (cached, then fresh) asked
        // the server for a nonce and never got to a verdict.
        assertEquals(1, ShadowToast.shownToastCount())
        // No key is enrolled, since the refusal happens before any storing.
        assertFalse(VaultKeystore(host.context).enrolled)
        // Each of the two attempts asked the backend for one nonce.
        assertEquals(2, host.backend.vault.nonces.size)
        // The notice is the unavailable text, a blank line and the reason code; the let skips the
        // check if no toast text is recorded.
        ShadowToast.getTextOfLatestToast()?.let { assertEquals("${text(R.string.quick_unlock_unavailable)}\n\nNO_VERDICT", it) }
    }

    @Test
    fun switchingAccountDropsTheOldKeysAndAddAccountStartsTheHub() {
        host.installHub()
        val bob = host.signUp("bob@example.com", first = "Bob", last = "Builder")
        runBlocking { repository(bob).run { setup("bob-vault-password"); create(vaults().single(), ItemData("login", "Bob item")) } }
        // Locking drops the second account's keys from memory, and the stored email then points
        // the launch at the first account.
        VaultSession.lock()
        prefs().edit().putString("account_email", "ada@example.com").commit()
        val activity = openAdaVault()
        menu(text(R.string.switch_account))
        compose.waitForText(text(R.string.choose_account_title))
        compose.tap("Bob Builder")
        // Switching changes the signed-in email and returns to the unlock screen.
        compose.waitForText(host.context.getString(R.string.signed_in_as, "bob@example.com"))
        compose.node(text(R.string.unlock_title)).assertExists()
        // The old account's keys are no longer held.
        assertFalse(VaultSession.isUnlocked)
        // The chosen account is saved for the next launch.
        assertEquals("bob@example.com", prefs().getString("account_email", null))
        compose.type(0, "bob-vault-password")
        compose.tap(text(R.string.unlock))
        compose.waitForText("Bob item")
        // The old account's items are no longer on screen.
        assertTrue(compose.gone("Ada item"))

        menu(text(R.string.switch_account))
        compose.tap(text(R.string.add_account))
        // Adding an account starts the hub's sign-in activity for a result.
        assertEquals("com.velrevik.hub.signin.SignInActivity", shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun themeCyclesAndStaysAfterARestart() {
        val controller = host.launch()
        // No hub is installed here, so the activity stops at the screen titled
        // need_services_title, where the theme control is still shown.
        compose.waitForText(text(R.string.need_services_title))
        // Draws the decor view into a bitmap and samples the pixel at x 4, half way down.
        fun background(): Int {
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return bitmap.getPixel(4, view.height / 2)
        }
        assertEquals(0xFFFAF7F0.toInt(), background())
        compose.onNodeWithContentDescription(text(R.string.theme)).performClick()
        compose.waitForIdle()
        // The first tap stores "Light".
        assertEquals("Light", prefs().getString("theme", null))
        compose.onNodeWithContentDescription(text(R.string.theme)).performClick()
        compose.waitForIdle()
        // After the second tap the sampled pixel changes.
        assertEquals(0xFF17150F.toInt(), background())
        controller.recreate()
        compose.waitForText(text(R.string.need_services_title))
        // Recreating the activity keeps the stored theme.
        assertEquals(0xFF17150F.toInt(), background())
        // Dark wraps back to System when cycled.
        assertEquals(ThemeMode.System, ThemeMode.Dark.next())
        assertEquals(ThemeMode.Dark, ThemeMode.parse("dark"))
        // An unknown name parses to System.
        assertEquals(ThemeMode.System, ThemeMode.parse("sepia"))
    }

    @Test
    fun screenshotsFingerprintAndRefresh() {
        val activity = openAdaVault()
        // True while FLAG_SECURE is set on the window, which blocks screen capture.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        // Capture is blocked by default.
        assertTrue(secure())
        val off = "${text(R.string.allow_screenshots)}: ${text(R.string.off)}"
        val on = "${text(R.string.allow_screenshots)}: ${text(R.string.on)}"
        // The entry's label shows the current state, so tapping "off" switches capture on and the
        // label then reads "on".
        menu(off)
        compose.node(on).assertExists()
        assertFalse(secure())
        // The allowed state is stored under KEY_ALLOW_CAPTURE.
        assertTrue(prefs().getBoolean(KEY_ALLOW_CAPTURE, false))
        compose.tap(on)
        assertTrue(secure())
        // The toggle leaves the menu open, as the label found right after it shows; this tap
        // closes it before menu() opens it again.
        compose.onNode(hasTestTag("account")).performClick()

        menu(text(R.string.key_fingerprint))
        // The dialog shows the first 32 characters of the fingerprint as eight groups of four,
        // separated by spaces.
        val groups = VaultSession.current().fingerprint.chunked(4).take(8).joinToString(" ")
        compose.waitForText(groups)
        compose.tap(text(R.string.hide))

        // Another device adds an item; Refresh brings it in.
        runBlocking { repository(host.signIn("ada@example.com")).let { repo -> repo.create(repo.vaults().single(), ItemData("note", "From elsewhere")) } }
        // The item is not shown until the list is refreshed.
        assertTrue(compose.gone("From elsewhere"))
        menu(text(R.string.refresh))
        compose.waitForText("From elsewhere")
    }
}
