/*
 * Drives MainActivity through its start-up gate under Robolectric and checks which screen appears
 * for each state of the Hub Services package and the device's accounts: package missing, no
 * account, one account, several accounts, and a stored token close to expiry. Each test sets up
 * that state through Host before launching. It then waits on the compose rule for a screen title
 * read from the app's string resources. Host is closed after every test, so the backend, the
 * origin property and the launched activities do not carry over into the next one.
 */
package com.velrevik.vault

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.auth.VelrevikServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The gate from Hub Services to a ready vault. */
@RunWith(AndroidJUnit4::class)
class GateTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Built once per test instance, so each test starts with its own backend holding no accounts
     * from another test.
     */
    private val host = Host()

    /**
     * close disposes the compose write loop and tears down every launched activity and the
     * backend, so the next test's Host starts clean.
     */
    @After fun close() = host.close()

    private fun text(id: Int) = host.context.getString(id)

    @Test
    fun withoutHubServicesTheNeedServicesScreenStaysAfterRetry() {
        host.launch()
        compose.waitForText(text(R.string.need_services_title)).assertIsDisplayed()
        // Retry runs without the package installed, so it must land on the same screen; waiting
        // for the title again checks that it is still, or again, shown.
        compose.node(text(R.string.retry)).performClick()
        compose.waitForText(text(R.string.need_services_title)).assertIsDisplayed()
    }

    @Test
    fun oneAccountReachesTheCreateVaultScreen() {
        host.installHub()
        host.signUp("ada@example.com")
        host.launch()
        compose.waitForText(text(R.string.setup_title))
        compose.node(host.context.getString(R.string.signed_in_as, "ada@example.com")).assertExists()
    }

    @Test
    fun withNoAccountTheHubSignInIsStarted() {
        host.installHub()
        val activity = host.launch().get()
        // Idling the main looper lets the activity post its sign-in request before the shadow is
        // asked for it.
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Only the component is compared, so any extras the app adds to the sign-in intent do not
        // affect this check.
        assertEquals(VelrevikServices.signInIntent().component, started.component)
        // Backing out of the sign-in with still no account shows the choice instead of starting it again.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
        compose.waitForText(text(R.string.need_account_title))
        // Null means no second sign-in request was queued after the cancel.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun severalAccountsAskWhichOneAndThePickedOneIsReady() {
        host.installHub()
        host.signUp("ada@example.com")
        host.signUp("bob@example.com", first = "Bob", last = "Builder")
        host.launch()
        compose.waitForText(text(R.string.choose_account_title))
        compose.node("Ada Lovelace").assertIsDisplayed()
        // Picking the second row must make that account the signed-in one, shown by its email in
        // the signed_in_as text.
        compose.node("Bob Builder").performClick()
        compose.waitForText(host.context.getString(R.string.signed_in_as, "bob@example.com"))
        compose.node(text(R.string.setup_title)).assertExists()
    }

    @Test
    fun aStaleTokenIsRenewedAndStored() {
        host.installHub()
        host.signUp("ada@example.com")
        val manager = VelrevikAccountManager(host.context)
        val account = manager.accounts().single()
        // Thirty seconds left: inside the renewal margin.
        val stale = host.backend.issueToken(host.backend.account("ada@example.com")!!, seconds = 30)
        manager.updateToken(account, stale)
        host.launch()
        compose.waitForText(text(R.string.setup_title))
        // The token read back is what the launch wrote. It must differ from the stale one and
        // still verify to the same backend account, so it was renewed rather than removed or
        // swapped for another account's.
        val stored = manager.peekTokenBlocking(account)!!
        assertNotEquals(stale, stored)
        assertSame(host.backend.account("ada@example.com"), host.backend.verifyToken(stored))
    }
}
