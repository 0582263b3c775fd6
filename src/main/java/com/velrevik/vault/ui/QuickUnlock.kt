package com.velrevik.vault.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.R
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.VaultKeystore
import com.velrevik.vault.security.IntegrityGate
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Turns quick unlock on and off behind the security gate, and keeps the reasons
 * an integrity check refused it so they can be shown.
 */
class QuickUnlock(
    private val activity: FragmentActivity,
    val keystore: VaultKeystore,
    private val gate: IntegrityGate,
) {
    /** Outcome of an attempt to enable quick unlock. */
    enum class Result {
        Enabled,
        /** An integrity check refused the device or the app, so the key was never stored. */
        IntegrityFailed,
        /** The prompt was cancelled or failed, or there was no unlocked master key to store. */
        Cancelled,
    }

    /** Checks that refused the last attempt. */
    var lastMissing: List<String> = emptyList()
        private set

    fun failureText(base: String): String = if (lastMissing.isEmpty()) base else "$base\n\n${lastMissing.joinToString(", ")}"

    val declined: Boolean
        get() = prefs.getBoolean(KEY_DECLINED, false)

    private val prefs = activity.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun decline() {
        prefs.edit().putBoolean(KEY_DECLINED, true).apply()
    }

    /**
     * Offered only when nothing is enrolled, the user hasn't declined, and both biometrics and
     * hardware-backed keys are present.
     */
    fun canOffer(): Boolean = !keystore.enrolled && !declined && Biometric.available(activity) && keystore.hardwareBacked

    /**
     * Checks integrity, then asks for a biometric confirmation and stores the current
     * master key with the confirmed cipher. The wait for the prompt is cancellable.
     */
    suspend fun enable(): Result {
        // Try the default verdict first; request a fresh one if it doesn't allow quick unlock
        var verdict = gate.verdict()
        // A cached verdict may be stale, so a refusal here only triggers one refresh; a verdict
        // that already allows quick unlock skips the second request.
        if (!(verdict != null && with(gate) { verdict.allowsQuickUnlock }))
            verdict = gate.verdict(invalidate = true)
        if (verdict == null || !with(gate) { verdict.allowsQuickUnlock }) {
            // With no verdict at all there are no check names to show, so the single entry
            // "NO_VERDICT" stands in, keeping failureText non-empty.
            lastMissing = verdict?.let { with(gate) { it.missing } } ?: listOf("NO_VERDICT")
            return Result.IntegrityFailed
        }

        // Quick unlock stores the key of an open session; with no session or no key bytes nothing
        // is stored and the result is Cancelled, not IntegrityFailed.
        val session = VaultSession.peek() ?: return Result.Cancelled
        val masterKey = session.masterKeyBytes ?: return Result.Cancelled
        return suspendCancellableCoroutine { cont ->
            Biometric.prompt(
                activity,
                keystore.encryptCipher(),
                activity.getString(R.string.quick_unlock_title),
                onFail = { if (cont.isActive) cont.resume(Result.Cancelled) },
                onSuccess = { cipher ->
                    keystore.store(cipher, masterKey)
                    prefs.edit().remove(KEY_DECLINED).apply()
                    if (cont.isActive) cont.resume(Result.Enabled)
                },
            )
        }
    }

    fun disable() {
        keystore.clear()
    }

    private companion object {
        const val KEY_DECLINED = "quick_unlock_declined"
    }
}
