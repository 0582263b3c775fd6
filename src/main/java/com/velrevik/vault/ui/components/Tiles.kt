/*
 * Draws a square tile with rounded corners, a thin border and a centered icon. TypeTile turns an
 * item type string into a glyph through Lu.forType and passes it to IconTile, sizing the icon in
 * proportion to the tile.
 */
package com.velrevik.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.Vault

@Composable
fun IconTile(
    icon: Int,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
    iconSize: Dp = 20.dp,
    tint: Color = Vault.tokens.primary,
    background: Color = Vault.tokens.accent,
    contentDescription: String? = null,
) {
    // The corner radius is a quarter of the side, so a 44.dp tile gets 11.dp corners and tiles of
    // any size keep the same proportions.
    val shape = RoundedCornerShape(size / 4)
    Box(
        modifier =
            modifier
                .size(size)
                .background(background, shape)
                .border(1.dp, Vault.tokens.border.copy(alpha = 0.6f), shape),
        contentAlignment = Alignment.Center,
    ) {
        LuIcon(icon, contentDescription, tint = tint, size = iconSize)
    }
}

@Composable
fun TypeTile(
    type: String,
    modifier: Modifier = Modifier,
    size: Dp = 44.dp,
) {
    // The icon is 45% of the tile side, so 44.dp gives 19.8.dp. Tint, background and content
    // description stay at IconTile's defaults.
    IconTile(
        icon = Lu.forType(type),
        modifier = modifier,
        size = size,
        iconSize = size * 0.45f,
    )
}
