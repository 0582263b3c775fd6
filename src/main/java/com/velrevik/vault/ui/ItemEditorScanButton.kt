/*
 * Shows a QR-code icon button whose only effect on tap is setting the caller-owned scanning flag
 * to true; nothing here sets it back.
 */
package com.velrevik.vault.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.velrevik.vault.R
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.VaultTokens

@Composable
fun ItemEditorScanButton(
    scanningState: MutableState<Boolean>,
    t: VaultTokens,
) = IconButton(onClick = { scanningState.value = true }) {
    // Unlike the camera icon, this icon carries a localized label because it is the button's only
    // content.
    LuIcon(Lu.QrCode, contentDescription = stringResource(R.string.scan_qr), tint = t.primary, size = 18.dp)
}
