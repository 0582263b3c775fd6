package com.velrevik.vault.ui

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
import com.velrevik.vault.R
import com.velrevik.vault.ui.components.PrimaryButton
import com.velrevik.vault.ui.theme.Vault
import kotlinx.coroutines.launch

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
        title = { Text(stringResource(R.string.quick_unlock_offer_title)) },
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
