/*
 * Drives the vault screens end to end through Compose semantics, with a Host that supplies the
 * backend, the signed-up sessions and the activity. One test fills in the setup form and then
 * reads the backend to confirm the stored wrap and public key. One unlocks with a wrong password
 * and then the right one, and locks the vault from the header, from the drawer and through the
 * idle timer. One seeds personal and team items, one of them sealed for another id, and checks
 * list order, header filters, search and drawer counts. Each test puts its data in place before
 * launching, and close() restores the idle timeout.
 */
package com.velrevik.vault

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.vault.crypto.Aead
import com.velrevik.vault.crypto.Keys
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.ItemData
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Create the vault, unlock and lock it, browse its items. */
@RunWith(AndroidJUnit4::class)
class VaultTest {
    /**
     * An empty rule launches nothing; host.launch() starts the activity and the rule only finds
     * its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = Host()

    @After fun close() {
        // lockAfterMs is global and one test sets it to 1 ms, so it is put back before the next
        // test.
        VaultSession.lockAfterMs = 15 * 60 * 1000L
        host.close()
    }

    private fun text(id: Int) = host.context.getString(id)

    @Test
    fun createTheVault() {
        host.installHub()
        val session = host.signUp("ada@example.com")
        host.launch()
        compose.waitForText(text(R.string.setup_title))
        // The label at index 0 shows for the short password and the one at index 3 for the long
        // mixed one.
        val strength = host.context.resources.getStringArray(R.array.strength)
        compose.type(0, "short")
        compose.node(strength[0]).assertExists()
        compose.type(1, "other")
        compose.node(text(R.string.mismatch)).assertExists()
        compose.node(text(R.string.create_vault)).assertIsNotEnabled()
        compose.retype(0, "short-and-longer-Pass1")
        compose.node(strength[3]).assertExists()
        // A strong password alone does not enable the button while the confirmation still differs.
        compose.node(text(R.string.create_vault)).assertIsNotEnabled()
        compose.retype(1, "short-and-longer-Pass1")
        assertTrue(compose.gone(text(R.string.mismatch)))
        compose.tap(text(R.string.create_vault))
        // The empty-list text means setup finished and the new vault opened.
        compose.waitForText(text(R.string.empty))
        val record = host.backend.vault.records.getValue(session.user.id)
        val personal = host.backend.vault.vaults.single()
        // The personal vault key was re-wrapped for the id the server gave the vault.
        val raw = Aead.decrypt(VaultSession.current().masterKey, personal.wraps.getValue(session.user.id), Keys.Aad.personalVaultKey(personal.id))
        assertEquals(32, raw.size)
        // The public key stored in the user's record must be the one this session holds.
        assertEquals(VaultSession.current().publicRaw, record.publicKey)
    }

    @Test
    fun unlockWithThePasswordThenLockFromHeaderDrawerAndIdle() {
        host.installHub()
        runBlocking { repository(host.signUp("ada@example.com")).setup(VAULT_PASSWORD) }
        // Locking after setup makes the launched app start on the unlock screen.
        VaultSession.lock()
        val controller = host.launch()
        compose.waitForText(text(R.string.unlock_title))
        compose.type(0, "not-the-password")
        compose.tap(text(R.string.unlock))
        compose.waitForText(text(R.string.wrong_password))
        // The typed text stays for editing.
        compose.onAllNodes(hasSetTextAction())[0].assert(hasText("\u2022".repeat(16)))
        val unlock = {
            compose.retype(0, VAULT_PASSWORD)
            compose.tap(text(R.string.unlock))
            compose.waitForText(text(R.string.empty))
        }
        unlock()
        compose.onNodeWithContentDescription(text(R.string.lock)).performClick()
        compose.waitForText(text(R.string.unlock_title))
        assertFalse(VaultSession.isUnlocked)

        unlock()
        compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
        compose.tap(text(R.string.lock))
        compose.waitForText(text(R.string.unlock_title))

        unlock()
        VaultSession.lockAfterMs = 1
        // Sleeping 5 ms while paused is longer than the 1 ms limit, so resuming must lock.
        controller.pause()
        Thread.sleep(5)
        controller.resume()
        compose.waitForText(text(R.string.unlock_title))
        assertFalse(VaultSession.isUnlocked)
    }

    @Test
    fun browseItemsOfEveryVault() {
        host.installHub()
        val ada = host.signUp("ada@example.com")
        val bob = host.signUp("bob@example.com", store = false)
        val repo = repository(ada)
        runBlocking {
            repo.setup(VAULT_PASSWORD)
            val personal = repo.vaults().single()
            repo.create(personal, ItemData("login", "GitHub", username = "ada", pinned = true))
            repo.create(personal, ItemData("totp", "Mail 2FA", issuer = "Velrevik", account = "ada", secret = "JBFHX9CSUMMI2IFV"))
            repo.create(personal, ItemData("note", "Recipes", body = "Bread"))
        }
        // Bob makes a team vault for Ada: its key wrapped to her public key, bound to her user id.
        val teamKey = Aead.randomKeyBytes()
        val adaPublic = host.backend.vault.records.getValue(ada.user.id).publicKey
        // The lambda gets the id the server assigns, so the wrap's AAD can include it.
        val team = host.backend.vault.addTeamVault("Team", bob.user.id) { id ->
            mapOf(ada.user.id to Keys.wrapToPublic(adaPublic, teamKey, Keys.Aad.memberWrap(id, ada.user.id)))
        }
        fun sealed(data: ItemData, aadId: String) =
            Aead.encryptString(Aead.key(teamKey), Json.encodeToString(ItemData.serializer(), data), Keys.Aad.item(aadId))
        // addItem passes the new item's id, so this ciphertext's AAD matches and it opens.
        host.backend.vault.addItem(team, "login") { id -> sealed(ItemData("login", "Wiki", username = "team"), id) }
        // A ciphertext made for another item id does not open here.
        host.backend.vault.addItem(team, "note") { sealed(ItemData("note", "Moved"), "elsewhere") }

        host.launch()
        compose.waitForText("Wiki")
        // The misbound item never shows its name; it is listed as (cannot decrypt).
        assertTrue(compose.gone("Moved"))
        // Only nodes inside the scrollable list count, so copies of a name in the header or drawer
        // are skipped.
        val top = { name: String -> compose.onAllNodes(hasText(name) and inList)[0].fetchSemanticsNode().boundsInRoot.top }
        // Expected order: pinned GitHub first, then by name. "(" sorts before letters, so the
        // broken item comes next.
        val order = listOf("GitHub", "(cannot decrypt)", "Mail 2FA", "Recipes", "Wiki").map(top)
        assertEquals(order.sorted(), order)

        // Header labels also appear in the drawer, so the click is limited to nodes under the
        // header tag.
        val header = { label: String -> compose.onNode(hasText(label) and hasAnyAncestor(hasTestTag("header"))).performClick(); compose.waitForIdle() }
        header(text(R.string.authenticator))
        assertEquals(listOf("Mail 2FA"), visibleNames())
        // Returning to all items first keeps the type filter from combining with the vault choice.
        header(text(R.string.all_items))
        header("Team")
        assertEquals(listOf("(cannot decrypt)", "Wiki"), visibleNames())
        header(text(R.string.all_vaults))

        // Search is case-insensitive and reaches the TOTP item's issuer, not only its name.
        compose.type(0, "velrev")
        assertEquals(listOf("Mail 2FA"), visibleNames())
        compose.retype(0, "zzz")
        compose.node(text(R.string.empty)).assertExists()
        compose.retype(0, "")

        compose.onNodeWithContentDescription(text(R.string.menu)).performClick()
        compose.waitForIdle()
        val drawerRow = { label: String, count: String -> hasText(label) and hasText(count) and !hasAnyAncestor(hasTestTag("header")) }
        // Five items: three personal and two team, with the broken one counted.
        compose.onNode(drawerRow(text(R.string.all_vaults), "5")).assertExists()
        compose.onNode(drawerRow("Team", "2")).performClick()
        compose.waitForIdle()
        assertEquals(listOf("(cannot decrypt)", "Wiki"), visibleNames())
    }

    private val knownNames = listOf("GitHub", "(cannot decrypt)", "Mail 2FA", "Recipes", "Wiki")
    private val inList = hasAnyAncestor(hasScrollToIndexAction())
    /**
     * Gives names in knownNames order, not screen order; order on screen is checked through top.
     */
    private fun visibleNames() = knownNames.filter { compose.onAllNodes(hasText(it) and inList).fetchSemanticsNodes().isNotEmpty() }
}
