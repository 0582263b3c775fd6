/*
 * Walks the vault screens end to end under Robolectric. The first test opens an item's detail,
 * reveals and copies fields, opens the website, pins, reads a TOTP code and deletes an item; the
 * second creates login, authenticator and note items and then edits one. openVault sets up the
 * account and the vault through the repository before launch, so the UI starts on a filled list.
 * After each tap the test waits on screen text, or on the items and reads the backend recorded,
 * because the app's requests complete on other threads.
 */
package com.velrevik.vault

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.vault.crypto.Totp
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.ItemData
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** An item's detail, and creating and editing items. */
@RunWith(AndroidJUnit4::class)
class ItemsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host()

    @After fun close() = host.close()

    private fun text(id: Int) = host.context.getString(id)
    /**
     * Matches nodes inside a list that supports scroll-to-index, which tells list rows apart from
     * the same text shown elsewhere on screen.
     */
    private val inList = hasAnyAncestor(hasScrollToIndexAction())
    private fun openRow(name: String) {
        // [0] takes the first match if a name shows in more than one row.
        compose.onAllNodes(hasText(name) and inList)[0].performClick()
        compose.waitForIdle()
    }
    /**
     * Text of the clipboard's first clip item, or null when nothing has been copied.
     */
    private fun clipboard() = (host.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Keeps only the kind of each read the backend logged, such as "reveal" or "copy:username".
     */
    private fun reads() = host.backend.vault.reads.map { it.what }

    /** Ada with an unlocked vault holding [items], the app open on it. */
    private fun openVault(vararg items: ItemData): MainActivity {
        host.installHub()
        val repo = repository(host.signUp("ada@example.com"))
        runBlocking {
            repo.setup(VAULT_PASSWORD)
            // single() requires setup to have produced exactly one vault; every item goes into it.
            val personal = repo.vaults().single()
            items.forEach { repo.create(personal, it) }
        }
        val activity = host.launch().get()
        // With no items the empty text is awaited; otherwise the first item's name, which shows
        // once the list has loaded.
        compose.waitForText(items.firstOrNull()?.name ?: text(R.string.empty))
        return activity
    }

    @Test
    fun itemDetailRevealsCopiesAndActs() {
        val secret = "JBFHX9CSUMMI2IFV"
        val activity = openVault(
            ItemData("login", "GitHub", username = "ada", password = "hunter2-secret", url = "github.com"),
            ItemData("totp", "Mail", issuer = "Velrevik", account = "ada", secret = secret),
        )
        openRow("GitHub")
        compose.waitForText(text(R.string.reveal))
        // The password must appear nowhere on screen until reveal is tapped.
        assertTrue(compose.gone("hunter2-secret"))
        compose.tap(text(R.string.reveal))
        compose.node("hunter2-secret").assertExists()
        compose.tap(text(R.string.username))
        assertEquals("ada", clipboard())
        compose.node(text(R.string.copied)).assertExists()
        // The backend logs reveal and copy each as a read; the wait covers requests still in
        // flight, and then the order of the two reads is checked.
        compose.waitUntil(10_000) { reads().size == 2 }
        assertEquals(listOf("reveal", "copy:username"), reads())

        compose.tap(text(R.string.open_website))
        val browse = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("https://github.com", browse.dataString)

        compose.onNodeWithContentDescription(text(R.string.pin)).performClick()
        // Pinning swaps the pin action for unpin, so waiting for the unpin description confirms
        // the change took effect.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(text(R.string.unpin))).fetchSemanticsNodes().isNotEmpty() }

        back()
        compose.waitForIdle()
        openRow("Mail")
        compose.waitForText(text(R.string.type_totp))
        // The code of now, or of the step just before when the test crosses a 30-second turn.
        val codes = { listOf(0L, -5_000L).map { Totp.now(Totp.Params(secret), System.currentTimeMillis() + it).code } }
        val shown = codes()
        // The code is displayed in groups of three separated by spaces (e.g. 123456 as "123 456"),
        // and the same node must also carry the type label.
        compose.onNode((hasText(shown[0].chunked(3).joinToString(" ")) or hasText(shown[1].chunked(3).joinToString(" "))) and hasText(text(R.string.type_totp))).assertExists()
        compose.tap(text(R.string.type_totp))
        assertTrue(clipboard() in codes())

        compose.onNodeWithContentDescription(text(R.string.delete)).performClick()
        compose.waitForText(text(R.string.delete_confirm_title))
        // More than one node may carry the delete text; the first one with a click action is taken
        // as the confirming button.
        compose.onAllNodesWithText(text(R.string.delete)).filter(hasClickAction())[0].performClick()
        // Two items existed, so one left on the backend shows the delete reached the server; the
        // next wait is for the row to leave the list.
        compose.waitUntil(10_000) { host.backend.vault.items.size == 1 }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Mail") and inList).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun createLoginTotpAndNoteThenEditOne() {
        val activity = openVault()
        // Finds the add button as a header button that has no content description and is not
        // tagged account.
        val add = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and hasAnyAncestor(hasTestTag("header")) and
            !SemanticsMatcher.keyIsDefined(SemanticsProperties.ContentDescription) and !hasTestTag("account")
        val save = { compose.onAllNodesWithText(text(R.string.save))[0].performClick(); compose.waitForIdle() }
        // Queried again on every call, because the set of fields changes from screen to screen.
        val fields = { compose.onAllNodes(hasSetTextAction()) }

        // A login with a generated password (field 0 is the list's search).
        compose.onNode(add).performClick()
        compose.waitForText(text(R.string.new_item))
        // With the search at 0, field 1 takes the name and field 2 the username.
        compose.type(1, "Shop")
        compose.type(2, "ada")
        // Taps the second clickable child of field 3; the later check that the saved password has
        // 20 characters ties this tap to the generator.
        fields()[3].onChildren().filter(hasClickAction())[1].performClick()
        compose.waitForIdle()
        save()
        compose.waitForText(text(R.string.reveal))
        compose.tap(text(R.string.reveal))
        // The password row's Text holds the label first and the revealed value second, so index 1
        // is the password.
        val generated = compose.onNode(hasText(text(R.string.password)) and hasClickAction()).fetchSemanticsNode()
            .config[SemanticsProperties.Text].map { it.text }[1]
        assertEquals(20, generated.length)
        back()

        // An authenticator from an otpauth link: a bad secret first saves nothing.
        compose.onNode(add).performClick()
        compose.tap(text(R.string.type_totp))
        // Field 4 is where this form takes the secret or link.
        compose.type(4, "not base32!")
        save()
        compose.node(text(R.string.secret_invalid)).assertExists()
        // Still one item on the backend, so the invalid secret was refused before any save
        // request.
        assertEquals(1, host.backend.vault.items.size)
        // retype replaces the bad text; type would append to it.
        compose.retype(4, "otpauth://totp/Velrevik:ada%40example.com?secret=JBFHX9CSUMMI2IFV&issuer=Velrevik")
        save()
        compose.waitUntil(10_000) { host.backend.vault.items.size == 2 }
        // The issuer from the link shows in the saved item's detail.
        compose.waitForText("Velrevik")
        back()

        // An authenticator from a scanned QR code, delivered as the scanner's result.
        compose.onNode(add).performClick()
        compose.tap(text(R.string.type_totp))
        compose.tap(text(R.string.scan_qr))
        val scan = shadowOf(activity).nextStartedActivityForResult
        // Only the end of the class name is checked, so the scanner's package does not matter
        // here.
        assertTrue(scan.intent.component!!.className.endsWith("CaptureActivity"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", "otpauth://totp/Scanned:bob?secret=GEZDGNBVGY3TQOJQ"))
        compose.waitForIdle()
        save()
        compose.waitUntil(10_000) { host.backend.vault.items.size == 3 }
        compose.waitForText("Scanned")
        back()

        // A secure note, named from its text.
        compose.onNode(add).performClick()
        compose.tap(text(R.string.type_note))
        // Only the note text is typed; the name shown afterwards comes from it.
        compose.type(2, "Buy bread")
        save()
        compose.waitUntil(10_000) { host.backend.vault.items.size == 4 }
        compose.waitForText("Buy bread")

        // Edit the note in place: same item id, new ciphertext, the detail shows the new name.
        val before = host.backend.vault.items.last().ciphertext
        barAction(text(R.string.edit))
        compose.waitForText(text(R.string.edit))
        // In the edit form, field 1 holds the name.
        compose.retype(1, "Groceries")
        save()
        compose.waitUntil(10_000) { host.backend.vault.items.last().ciphertext != before }
        compose.waitForText("Groceries")
        assertEquals(4, host.backend.vault.items.size)
        assertNotEquals(before, host.backend.vault.items.last().ciphertext)
    }

    /** Taps an action of the detail's bar once it is in place (it slides in over the closing editor). */
    private fun barAction(description: String) {
        // Clicking before the bar is in place would find no node, so this waits for the
        // description to exist first.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
        compose.waitForIdle()
    }

    private fun back() = barAction(text(R.string.back))
}
