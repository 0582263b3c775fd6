/*
 * Holds the unlocked master key material and the per-vault keys for the whole process, and locks
 * them on demand or after idle time. `setUnlocked` publishes the keys and starts the idle clock,
 * `touch` resets it, and `lockIfIdle` compares the elapsed time against `lockAfterMs`. `lock`
 * zero-fills the raw byte arrays before dropping the references. `isUnlocked` is backed by Compose
 * state, so UI reading it recomposes on lock and unlock.
 */
package com.velrevik.vault.crypto

import androidx.compose.runtime.mutableStateOf
import java.security.PrivateKey
import javax.crypto.SecretKey

/**
 * In-memory session state: unlocked master + vault keys, auto-lock idle timer.
 * Object lives for the process lifetime; keys zeroized on lock.
 */
object VaultSession {
    class Unlocked(
        val masterKey: SecretKey,
        val masterKeyBytes: ByteArray,
        val privateKey: PrivateKey,
        val publicRaw: String,
        val fingerprint: String,
    )

    class VaultKey(val raw: ByteArray, val key: SecretKey, val version: Int)

    @Volatile private var unlocked: Unlocked? = null
    private val vaultKeys = HashMap<String, VaultKey>()

    private val isUnlockedState = mutableStateOf(false)
    val isUnlocked: Boolean get() = isUnlockedState.value
    /**
     * Throws IllegalStateException while locked. Use `peek` when locked is an expected case.
     */
    fun current(): Unlocked = unlocked ?: error("vault is locked")
    fun peek(): Unlocked? = unlocked

    fun setUnlocked(u: Unlocked) { unlocked = u; isUnlockedState.value = true; touch() }

    fun lock() {
        // Callers still holding a `VaultKey` or `Unlocked` will see their raw bytes zeroed.
        synchronized(vaultKeys) { vaultKeys.values.forEach { it.raw.fill(0) }; vaultKeys.clear() }
        unlocked?.masterKeyBytes?.fill(0)
        unlocked = null
        isUnlockedState.value = false
    }

    // --- auto-lock ---
    @Volatile private var lastActivity: Long = System.currentTimeMillis()
    /**
     * Defaults to 15 minutes. A value of 0 or less disables auto-lock in `lockIfIdle`.
     */
    var lockAfterMs: Long = 15 * 60 * 1000L

    fun touch() { lastActivity = System.currentTimeMillis() }

    /** Locks the vault once it has been idle for at least [lockAfterMs]. */
    fun lockIfIdle() {
        if (!isUnlocked) return
        if (lockAfterMs > 0 && System.currentTimeMillis() - lastActivity >= lockAfterMs) {
            lock()
        }
    }

    fun rememberVaultKey(vaultId: String, raw: ByteArray, version: Int) {
        synchronized(vaultKeys) {
            // When an entry for this vault is replaced, the previous raw bytes are zeroed.
            vaultKeys.put(vaultId, VaultKey(raw, Aead.key(raw), version))?.raw?.fill(0)
        }
    }
    fun vaultKey(vaultId: String): VaultKey? =
        synchronized(vaultKeys) { vaultKeys[vaultId] }
}
