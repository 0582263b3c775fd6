/*
 * Draws a rounded, bordered, clickable pill row with a label, an optional leading icon and an
 * optional trailing count, coloring it from the Vault theme tokens. Selected state drives
 * background, border, icon tint and label weight, while compact shrinks the height, padding, icon
 * size and text style.
 */
package com.velrevik.vault.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault

/** Outline-style pill button with an optional leading icon and trailing count. */
@Composable
fun Pill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    count: Int? = null,
    compact: Boolean = false,
) {
    val t = Vault.tokens
    val shape = RoundedCornerShape(10.dp)
    // Selection wins over compact, so a selected compact pill uses the accent fill rather than the
    // translucent muted one.
    val bg = when {
        selected -> t.sidebarAccent
        compact -> t.muted.copy(alpha = 0.6f)
        else -> t.card
    }
    val fg = if (selected) t.sidebarAccentForeground else t.foreground
    // Modifier order matters: clip comes before clickable so the press ripple stays inside the
    // rounded shape, and padding comes last so it insets the content without shrinking the
    // clickable area.
    Row(
        modifier
            .height(if (compact) 32.dp else 40.dp)
            .clip(shape)
            .background(bg, shape)
            .border(1.dp, if (selected) t.sidebarAccent else t.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon drops both the icon and its 8dp gap, leaving the label flush with the
        // padding.
        icon?.let {
            LuIcon(it, null, tint = if (selected) t.primary else t.mutedForeground, size = if (compact) 14.dp else 16.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label,
            style = if (compact) MaterialTheme.typography.labelMedium
            else MaterialTheme.typography.labelLarge,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = fg,
            maxLines = 1,
        )
        // A count of zero still shows as 0; only null hides it.
        count?.let {
            Spacer(Modifier.width(8.dp))
            Text(
                it.toString(),
                style = MaterialTheme.typography.labelMedium,
                color = t.mutedForeground,
            )
        }
    }
}
