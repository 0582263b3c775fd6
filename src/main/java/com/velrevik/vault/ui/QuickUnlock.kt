package com.velrevik.vault.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.velrevik.vault.R
import com.velrevik.vault.crypto.VaultSession
import com.velrevik.vault.data.VaultKeystore
import com.velrevik.vault.security.IntegrityGate
import com.velrevik.vault.ui.components.PrimaryButton
import com.velrevik.vault.ui.theme.Vault
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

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
            verdict = gate.verdict(force = true)
        if (verdict == null || !with(gate) { verdict.allowsQuickUnlock }) {
            // With no verdict at all there are no check names to show, so the single entry
            // "NO_VERDICT" stands in, keeping failureText non-empty.
            lastMissing = verdict?.let { with(gate) { it.missing } } ?: listOf("NO_VERDICT")
            return Result.IntegrityFailed
        }

        // Quick unlock stores the key of an open session; with no session nothing is stored and
        // the result is Cancelled, not IntegrityFailed.
        val session = VaultSession.peek() ?: return Result.Cancelled
        val masterKey = session.masterKeyBytes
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

/**
 * Opt-in dialog for quick unlock. When enabling reports [QuickUnlock.Result.IntegrityFailed] the
 * dialog stays open, explains the failure and only offers to cancel; any other result closes it
 * through [onDone]. Dismissing without enabling declines the offer, unless enabling had failed.
 */
@Composable
fun QuickUnlockOffer(quick: QuickUnlock, onDone: (QuickUnlock.Result?) -> Unit) {
    val tokens = Vault.tokens
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = {
            if (!busy) {
                // After a failed enable the offer was accepted rather than declined, so closing
                // only reports null and skips decline.
                if (!failed) quick.decline()
                onDone(null)
            }
        },
        title = { Text(stringResource(R.string.quick_unlock_title)) },
        text = {
            Text(
                if (failed) {
                    // The failure text comes from quick.failureText, with the generic unavailable
                    // string handed in for it to use.
                    quick.failureText(stringResource(R.string.quick_unlock_unavailable))
                } else {
                    stringResource(R.string.quick_unlock_body)
                },
                style = MaterialTheme.typography.bodyMedium
            )
        },
        confirmButton = {
            if (!failed) {
                // The enable button is removed once enabling has failed, leaving cancel as the
                // only action.
                PrimaryButton(
                    text = stringResource(R.string.quick_unlock_enable),
                    modifier = Modifier.width(140.dp),
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            // Enabling runs in the composition's coroutine scope, so leaving the
                            // composition cancels it before a result arrives. While it runs, busy
                            // disables both buttons and makes outside dismissal a no-op, so the
                            // dialog cannot close halfway.
                            val result = quick.enable()
                            busy = false
                            // An integrity failure keeps the dialog open in the failed state
                            // rather than closing it; every other result, including other
                            // failures, is passed straight to onDone.
                            if (result == QuickUnlock.Result.IntegrityFailed) failed = true
                            else onDone(result)
                        }
                    }
                )
            }
        },
        dismissButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    if (!failed) quick.decline()
                    onDone(null)
                }
            ) {
                // The same button reads "later" before a failure and "cancel" after one.
                Text(
                    stringResource(if (failed) R.string.cancel else R.string.quick_unlock_later),
                    color = tokens.foreground
                )
            }
        },
        containerColor = tokens.card,
        titleContentColor = tokens.foreground,
        textContentColor = tokens.mutedForeground
    )
}

/**
 * Turns quick unlock on from the account menu and tells the user how it went: on, or refused with
 * the checks that failed. A cancelled prompt says nothing; a locked vault has nothing to store.
 */
suspend fun quickUnlockSetup(quick: QuickUnlock, vm: VaultViewModel, context: Context) {
    if (vm.state.value.phase != Phase.Open) return
    val text = when (quick.enable()) {
        QuickUnlock.Result.Enabled -> context.getString(R.string.quick_unlock_on)
        QuickUnlock.Result.IntegrityFailed -> quick.failureText(context.getString(R.string.quick_unlock_unavailable))
        QuickUnlock.Result.Cancelled -> return
    }
    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
}
