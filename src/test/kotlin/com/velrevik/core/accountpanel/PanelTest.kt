/*
 * Renders the account panel and its language page in a Robolectric activity against Host's
 * backend, and checks what the user sees and what the screens do. The panel test reads callbacks
 * in tap order and drains the intents the activity started. The language test checks each edit by
 * polling the backend's stored list until it matches, then closes the backend so the next save
 * fails and the list is restored on screen.
 */
package com.velrevik.core.accountpanel

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.AppLocale
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.vault.Host
import com.velrevik.vault.tap
import com.velrevik.vault.type
import com.velrevik.vault.node
import com.velrevik.vault.assertIsNotEnabledNode
import com.velrevik.vault.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The account panel's screen and its language page. */
@RunWith(AndroidJUnit4::class)
class PanelTest {
    /**
     * An empty compose rule finds the content that setContent puts into the activity built below.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host()
    /**
     * Built per test instance, after Host, so the activity exists before setContent is called.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After fun close() = host.close()

    /**
     * Resolves localized strings, with format arguments, from the host's context.
     */
    private fun text(id: Int, vararg args: Any) = host.context.getString(id, *args)

    @Test
    fun panelShowsTheAccountsStorageAndLinks() {
        host.signUp("ada@example.com")
        host.signUp("bob@example.com", first = "Bob", last = "Builder")
        val ada = host.backend.account("ada@example.com")!!
        // A 3,000,000-byte file against a quota of 10,000,000 gives the 30 percent, "3.0 MB" of
        // "10 MB", expected below.
        host.backend.drive.addFile(ada, "big.bin", ByteArray(3_000_000))
        ada.storageQuota = 10_000_000
        val events = mutableListOf<String>()
        activity.setContent {
            VelrevikTheme {
                AccountPanel("ada@example.com", onSwitch = { events += "switch:$it" }, onAdd = { events += "add" }, onManageDevice = { events += "devices" })
            }
        }
        compose.waitForText("Ada Lovelace")
        // This waits for the storage line with its formatted values, not only the name.
        compose.waitForText(text(R.string.panel_storage_used, 30, "3.0 MB", "10 MB"))
        compose.node("Free").assertExists()
        // Other accounts stay hidden until the control described as panel_other_accounts is
        // tapped.
        assertTrue(compose.onAllNodesWithText("Bob Builder").fetchSemanticsNodes().isEmpty())
        compose.onNode(hasContentDescription(text(R.string.panel_other_accounts))).performClick()
        compose.tap("Bob Builder")
        compose.tap(text(R.string.panel_add_account))
        compose.tap(text(R.string.panel_manage_devices))
        // The callbacks run in tap order, and the switch callback carries the chosen account's
        // email.
        assertEquals(listOf("switch:bob@example.com", "add", "devices"), events)

        // Managing the account hands off to the hub, for the selected account; links open as views.
        compose.onAllNodesWithText(text(R.string.panel_manage_account))[0].performScrollTo().performClick()
        compose.tap(text(R.string.panel_privacy_policy))
        // Drains every intent the activity started, until nextStartedActivity returns null.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        val hub = started.single { it.action == "com.velrevik.hub.action.MANAGE_ACCOUNT" }
        // The hub intent names the hub package and passes the selected account's email as an
        // extra.
        assertEquals("com.velrevik.hub" to "ada@example.com", hub.`package` to hub.getStringExtra("email"))
        // The privacy link opens as one ACTION_VIEW intent with the policy address.
        assertEquals(listOf("https://vendor.example/privacy"), started.filter { it.action == Intent.ACTION_VIEW }.map { it.dataString })
    }

    @Test
    fun languagePageReordersRemovesAddsAndSaves() {
        host.signUp("ada@example.com")
        val ada = host.backend.account("ada@example.com")!!
        // Seeds the stored list with French first, so French's move-up control should be disabled.
        ada.fields["languages"] = kotlinx.serialization.json.JsonArray(listOf("fr", "en").map { kotlinx.serialization.json.JsonPrimitive(it) })
        // English is already this device's language, so saving a list that starts with it
        // applies without restarting the activity.
        AppLocale.apply(host.context, "en")
        // The page loads its list for this email from the backend.
        activity.setContent { VelrevikTheme { LanguagePage("ada@example.com") } }
        compose.waitForText("Français")
        val saved = { host.backend.account("ada@example.com")!!.fields["languages"].toString() }

        compose.onNode(hasContentDescription(text(R.string.panel_language_move_up, "Français"))).assertIsNotEnabledNode()
        // Moving French down swaps the two entries, and the page saves at once.
        compose.onNode(hasContentDescription(text(R.string.panel_language_move_down, "Français"))).performClick()
        // Each save is confirmed by polling the backend's stored JSON for up to 10 seconds.
        compose.waitUntil(10_000) { saved() == """["en","fr"]""" }
        // Now that English leads the list, it also becomes the saved app language.
        assertEquals("en", AppLocale.saved(host.context))

        compose.onNode(hasContentDescription(text(R.string.panel_language_remove, "Français"))).performClick()
        compose.waitUntil(10_000) { saved() == """["en"]""" }
        compose.tap(text(R.string.panel_language_add))
        // Types into the first text field, the add search, where "germ" leaves German to pick.
        compose.type(0, "germ")
        compose.tap("Deutsch")
        // A language that is added goes to the end of the list.
        compose.waitUntil(10_000) { saved() == """["en","de"]""" }

        // A failed save puts the list back and says so.
        host.backend.close()
        // With the backend closed, removing German cannot be saved.
        compose.onNode(hasContentDescription(text(R.string.panel_language_remove, "Deutsch"))).performClick()
        compose.waitForText(text(R.string.panel_language_failed))
        // The failed save puts German back in the list.
        compose.node("Deutsch").assertExists()
    }
}
