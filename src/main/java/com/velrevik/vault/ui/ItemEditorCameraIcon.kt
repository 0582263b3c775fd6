/*
 * Draws an 18dp camera icon tinted with the tokens' primary color and passes it no content
 * description.
 */
package com.velrevik.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.VaultTokens

@Composable
fun ItemEditorCameraIcon(t: VaultTokens) {
    LuIcon(Lu.Camera, contentDescription = null, tint = t.primary, size = 18.dp)
}
