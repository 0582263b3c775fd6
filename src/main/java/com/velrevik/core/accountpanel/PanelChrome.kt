/*
 * Draws two small chrome pieces for the account panel: an inset hairline divider and a muted
 * footer link. Both take their colours and type from the current MaterialTheme, so they follow the
 * active scheme.
 */
package com.velrevik.core.accountpanel

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Hairline divider, inset horizontally. */
@Composable
internal fun PanelDivider() {
    // The 14dp horizontal padding applies to both sides, so the line is 28dp shorter than its
    // container.
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 14.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f),
    )
}

/** Quiet footer link rendered as a small text button. */
@Composable
internal fun FooterLink(label: String, onClick: () -> Unit) {
    // onClick is passed straight through with no state kept here.
    TextButton(onClick = onClick) {
        // An explicit colour overrides the button's own content colour, so the label stays muted.
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
