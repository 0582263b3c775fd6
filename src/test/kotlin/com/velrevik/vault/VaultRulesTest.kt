/*
 * Unit checks of four vault rules: a master-key check that opens only for the right password, item
 * ciphertexts bound to their item id, the order and filters of the visible list, and reuse of a
 * cached vault key. The last test runs a local backend and then rewrites the server's wrap and
 * ciphertexts without the repository knowing. The origin property and the unlocked VaultSession
 * are global, so they are reset in a finally block.
 */
package com.velrevik.vault

import com.velrevik.core.model.SignInStep
import com.velrevik.core.network.AuthApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.stubs.Backend
import com.velrevik.vault.crypto.Aead
import com.velrevik.vault.crypto.Kdf
import com.velrevik.vault.crypto.Keys
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.Item
import com.velrevik.vault.data.ItemData
import com.velrevik.vault.data.VaultDto
import com.velrevik.vault.ui.VaultUiState
import javax.crypto.AEADBadTagException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the vault jobs rest on: password check, AAD binding, the visible list, key caching. */
class VaultRulesTest {

    @Test
    fun onlyTheRightPasswordOpensTheMasterKeyCheck() {
        // Both derivations below share this salt and second value, so a failed check can only come
        // from the password.
        val params = Kdf.Params(Kdf.newParams().saltB64, 1_000)
        val check = Kdf.makeCheck(Kdf.deriveMasterKey("right password", params))
        assertTrue(Kdf.verifyCheck(Kdf.deriveMasterKey("right password", params), check))
        assertFalse(Kdf.verifyCheck(Kdf.deriveMasterKey("wrong password", params), check))
        // A string that is not a valid blob makes verifyCheck return false instead of throwing.
        assertFalse(Kdf.verifyCheck(Kdf.deriveMasterKey("right password", params), "not a blob"))
    }

    @Test
    fun aCiphertextIsBoundToItsItemId() {
        val key = Aead.key(Aead.randomKeyBytes())
        val blob = Aead.encryptString(key, "secret", Keys.Aad.item("a"))
        assertEquals("secret", Aead.decryptString(key, blob, Keys.Aad.item("a")))
        // The AAD of item b fails the tag check, so a ciphertext copied onto another item is
        // rejected instead of opening there.
        assertThrows(AEADBadTagException::class.java) { Aead.decryptString(key, blob, Keys.Aad.item("b")) }
    }

    @Test
    fun visibleItemsAreFilteredThenPinnedFirstAndByName() {
        fun item(id: String, vault: String, data: ItemData) = Item(id, vault, data.type, data, "")
        val items = listOf(
            item("1", "p", ItemData("login", "beta", url = "https://shop.example")),
            item("2", "p", ItemData("login", "Alpha")),
            item("3", "t", ItemData("totp", "zulu", issuer = "Shop", pinned = true)),
            item("4", "t", ItemData("note", "Gamma")),
        )
        val all = VaultUiState(items = items)
        // Pinned 3 comes first, then Alpha, beta, Gamma. Names are compared without case; a
        // case-sensitive sort would put Gamma before beta.
        assertEquals(listOf("3", "2", "1", "4"), all.visible.map { it.id })
        assertEquals(listOf("3", "4"), all.copy(selectedVault = "t").visible.map { it.id })
        assertEquals(listOf("2", "1"), all.copy(filter = "login").visible.map { it.id })
        // The query reaches url and issuer, whatever the case.
        assertEquals(listOf("3", "1"), all.copy(query = "SHOP").visible.map { it.id })
        // Vault and type filters combine: the only note is in vault t, so nothing is left in p.
        assertEquals(emptyList<String>(), all.copy(filter = "note", selectedVault = "p").visible.map { it.id })
    }

    @Test
    fun aCachedVaultKeyIsReusedUntilTheKeyVersionChanges() = Backend.start().use { backend ->
        System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, backend.origin)
        try {
            val auth = AuthApi(HttpClientFactory.create("https://auth.example/api") { null })
            // The cast assumes login needs no second step; any other SignInStep fails the test
            // here.
            val session = runBlocking {
                auth.register("ada@example.com", Host.PASSWORD, "Ada", "L")
                (auth.login("ada@example.com", Host.PASSWORD) as SignInStep.Done).session
            }
            val repo = repository(session)
            val json = Json { encodeDefaults = true }
            runBlocking {
                repo.setup(VAULT_PASSWORD)
                val personal = repo.vaults().single()
                repo.create(personal, ItemData("login", "Old key"))
                assertEquals(listOf("Old key"), repo.items(personal).map { it.data.name })

                // The key is replaced on the server: new wrap, items re-encrypted.
                val newKey = Aead.randomKeyBytes()
                val vault = backend.vault.vaults.single()
                // Wraps a fresh key under the current master key with this vault's AAD, the way a
                // server-side key change would.
                vault.wraps[session.user.id] = Aead.encrypt(VaultSession.current().masterKey, newKey, Keys.Aad.personalVaultKey(vault.id))
                backend.vault.items.forEach {
                    it.ciphertext = Aead.encryptString(Aead.key(newKey), json.encodeToString(ItemData.serializer(), ItemData("login", "New key")), Keys.Aad.item(it.id))
                }
                // Same version: the cached old key is used and the item does not open.
                assertTrue(repo.items(repo.vaults().single()).single().broken)
                vault.keyVersion = 2
                // The vaults are fetched again so the DTO carries version 2; only then is the new
                // wrap unwrapped.
                val rotated: VaultDto = repo.vaults().single()
                assertEquals(listOf("New key"), repo.items(rotated).map { it.data.name })
            }
        } finally {
            VaultSession.lock()
            System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
        }
    }
}
