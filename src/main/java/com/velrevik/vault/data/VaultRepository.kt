package com.velrevik.vault.data

import com.velrevik.vault.crypto.Aead
import com.velrevik.vault.crypto.Kdf
import com.velrevik.vault.crypto.Keys
import com.velrevik.vault.crypto.VaultSession
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * All vault operations: items are encrypted and decrypted on-device;
 * the server only stores/returns ciphertext.
 */
class VaultRepository(private val api: VaultApi) {

    /**
     * ignoreUnknownKeys lets data with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private var cachedUserId: Int? = null

    /**
     * Caches the user id after the first call; it is never cleared here.
     */
    suspend fun userId(): Int = cachedUserId ?: api.userId().also { cachedUserId = it }

    suspend fun isSetUp(): Boolean = api.me().setUp

    /** First-time setup: generate the account keypair and the personal vault key. */
    suspend fun setup(password: String) {
        val p = Kdf.newParams()
        val mk = Kdf.deriveMasterKey(password, p)
        val kp = Keys.generate()
        val vaultKey = Aead.randomKeyBytes()

        val resp = api.setup(SetupRequest(
            kdfSalt = p.saltB64,
            kdfIterations = p.iterations,
            publicKey = kp.publicRaw,
            encPrivateKey = Keys.wrapPrivate(mk, kp.privateKey),
            mkCheck = Kdf.makeCheck(mk),
            personalVaultWrappedKey = Aead.encrypt(mk, vaultKey, Keys.Aad.personalVaultKey("personal")),
        ))

        // The personal vault id is only known once the server has created the vault;
        // re-wrap the vault key bound to that id.
        api.changePassword(PasswordRequest(
            salt = p.saltB64,
            iterations = p.iterations,
            encPrivateKey = Keys.wrapPrivate(mk, kp.privateKey),
            mkCheck = Kdf.makeCheck(mk),
            personalKeys = listOf(PersonalKeyDto(
                resp.personalVaultId,
                Aead.encrypt(mk, vaultKey, Keys.Aad.personalVaultKey(resp.personalVaultId)),
            )),
        ))

        VaultSession.setUnlocked(VaultSession.Unlocked(mk, mk.encoded, kp.privateKey, kp.publicRaw, kp.fingerprint))
        // A freshly generated vault key starts at version 1.
        VaultSession.rememberVaultKey(resp.personalVaultId, vaultKey, 1)
    }

    /** Derive the master key from the password, verify it and unlock the session. */
    suspend fun unlock(password: String) {
        val me = api.me()
        val kdf = me.kdf ?: error("vault is not set up")
        val mk = Kdf.deriveMasterKey(password, Kdf.Params(kdf.salt, kdf.iterations))
        // The check stops a wrong password before it reaches unwrapping the private key.
        if (!Kdf.verifyCheck(mk, me.mkCheck!!)) throw WrongPasswordException()
        unlockWith(mk.encoded, me)
    }

    /**
     * Restore a session from already-derived master-key bytes; fetches the account
     * from the server when [me] is not given.
     */
    suspend fun unlockWith(masterKeyBytes: ByteArray, me: MeDto? = null) {
        val m = me ?: api.me()
        val mk = Aead.key(masterKeyBytes)
        if (!Kdf.verifyCheck(mk, m.mkCheck!!)) throw WrongPasswordException()
        val priv = Keys.unwrapPrivate(mk, m.encPrivateKey!!)
        VaultSession.setUnlocked(VaultSession.Unlocked(
            masterKey = mk,
            masterKeyBytes = masterKeyBytes,
            privateKey = priv,
            publicRaw = m.publicKey!!,
            fingerprint = m.fingerprint ?: Keys.fingerprintOf(m.publicKey)))
    }

    suspend fun vaults(): List<VaultDto> = api.vaults()

    private suspend fun openVaultKey(v: VaultDto): VaultSession.VaultKey {
        // A cached vault key is reused only while its version equals the server's keyVersion;
        // after a key change it is unwrapped again and replaces the cached one.
        VaultSession.vaultKey(v.id)?.let { if (it.version == v.keyVersion) return it }
        val s = VaultSession.current()
        // Personal vault keys are wrapped with the master key and shared vault keys with this
        // user's private key; both bind the vault id as AAD, and shared ones also bind the user
        // id.
        val raw = if (v.kind == "personal")
            Aead.decrypt(s.masterKey, v.wrappedKey, Keys.Aad.personalVaultKey(v.id))
        else
            Keys.unwrapWithPrivate(s.privateKey, v.wrappedKey, Keys.Aad.memberWrap(v.id, userId()))
        VaultSession.rememberVaultKey(v.id, raw, v.keyVersion)
        return VaultSession.vaultKey(v.id)!!
    }

    // ---------- items ----------

    suspend fun items(v: VaultDto): List<Item> {
        val vk = openVaultKey(v)
        return api.items(v.id).items.map { e ->
            try {
                val plain = Aead.decryptString(vk.key, e.ciphertext, Keys.Aad.item(e.id))
                Item(e.id, v.id, e.type, json.decodeFromString(ItemData.serializer(), plain), e.updatedAt)
            } catch (ex: Throwable) {
                // Any decryption or parse failure becomes a placeholder marked broken, so one
                // bad item does not stop the rest of the list from loading.
                Item(e.id, v.id, e.type, ItemData("note", "(cannot decrypt)"), e.updatedAt, broken = true)
            }
        }
    }

    suspend fun create(v: VaultDto, data: ItemData): Item {
        val vk = openVaultKey(v)
        // The id must exist before encrypting because the ciphertext is bound to it as AAD, and a
        // ciphertext cannot be moved to another item.
        val id = api.reserve(v.id, data.type)
        val ct = Aead.encryptString(vk.key, json.encodeToString(ItemData.serializer(), data), Keys.Aad.item(id))
        api.putItem(id, ct)
        VaultSession.touch()
        // The timestamp is left empty because the server's value is not returned here.
        return Item(id, v.id, data.type, data, "")
    }

    suspend fun update(v: VaultDto, item: Item, data: ItemData): Item {
        val vk = openVaultKey(v)
        val ct = Aead.encryptString(vk.key, json.encodeToString(ItemData.serializer(), data), Keys.Aad.item(item.id))
        api.putItem(item.id, ct)
        VaultSession.touch()
        return item.copy(data = data)
    }

    suspend fun delete(item: Item) {
        api.deleteItem(item.id)
    }

    /** Records a reveal of the item on the server. */
    suspend fun recordRead(item: Item, what: String) {
        api.read(item.id, what)
        VaultSession.touch()
    }

    companion object {
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
    }
}
