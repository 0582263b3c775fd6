package com.velrevik.core.update

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.launch

/**
 * Checks the update manifest once and offers the first newer app, naming how many more wait.
 * Install downloads it and hands it to the system installer; Later hides the prompt for this run.
 */
@Composable
fun UpdatePrompt() {
    val context = LocalContext.current
    val manager = remember { UpdateManager(context) }
    val scope = rememberCoroutineScope()
    var updates by remember { mutableStateOf(emptyList<AvailableUpdate>()) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // A failed check shows nothing; the next start checks again.
    LaunchedEffect(Unit) { updates = runCatching { manager.check() }.getOrDefault(emptyList()) }
    val update = updates.firstOrNull() ?: return
    AlertDialog(
        onDismissRequest = { if (!busy) updates = emptyList() },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            val lines = buildList {
                add(stringResource(R.string.update_ready, update.appLabel, update.release.versionName))
                if (updates.size > 1) add(stringResource(R.string.update_pending_more, updates.size - 1))
                if (failed) add(stringResource(R.string.update_failed))
            }
            Text(lines.joinToString("\n"))
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                busy = true
                failed = false
                scope.launch {
                    // Once the installer has the file, the next waiting app is offered.
                    runCatching { manager.downloadAndInstall(update) }
                        .onSuccess { updates = updates.drop(1) }
                        .onFailure { failed = true }
                    busy = false
                }
            }) { Text(stringResource(R.string.update_install)) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = { updates = emptyList() }) { Text(stringResource(R.string.update_later)) }
        },
    )
}
