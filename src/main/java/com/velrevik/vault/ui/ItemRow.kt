/*
 * Draws one clickable list row for a vault item: a type tile, a name line with an optional
 * subtitle, an optional pin icon, and a trailing warning or code. The subtitle text comes from the
 * `subtitle` extension, which picks a source field by item type. Colors come from the theme tokens
 * that `Vault.tokens` returns.
 */
package com.velrevik.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.velrevik.vault.data.Item
import com.velrevik.vault.ui.components.TotpCodeText
import com.velrevik.vault.ui.components.TypeTile
import com.velrevik.vault.ui.theme.Lu
import com.velrevik.vault.ui.theme.LuIcon
import com.velrevik.vault.ui.theme.Vault

/** Secondary line for an item row, chosen per item type. */
fun Item.subtitle(): String = when (type) {
    "login" -> data.username.ifBlank { data.url }
    "totp" -> listOf(data.issuer, data.account).filter { it.isNotBlank() }.joinToString(" · ")
    else -> data.body.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty()
}

/** One item row: icon tile, name + muted subtitle, live TOTP code,
 *  and pin / broken indicators. */
@Composable
fun ItemRow(item: Item, onClick: () -> Unit) {
    // The tokens are read once here and shared by the name, subtitle, pin and warning colors
    // below.
    val tokens = Vault.tokens
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TypeTile(item.type, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the text column all width left after the tile, pin and trailing
        // element, so long names ellipsize instead of pushing those off the row.
        Column(Modifier.weight(1f)) {
            // A blank name shows a dash, so the row never has an empty title.
            Text(
                item.data.name.ifBlank { "—" },
                style = MaterialTheme.typography.titleMedium,
                color = tokens.foreground,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For a totp item with issuer "Mail" and a blank account, the blank part is dropped
            // and this yields "Mail"; a login with a blank username falls back to its url.
            val sub = item.subtitle()
            // An empty subtitle skips the second line, and the name alone is centered vertically.
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = MaterialTheme.typography.bodyMedium,
                    color = tokens.mutedForeground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        if (item.data.pinned) {
            Spacer(Modifier.width(8.dp))
            LuIcon(Lu.Pin, null, size = 14.dp, tint = tokens.primary)
        }
        Spacer(Modifier.width(10.dp))
        // A broken item shows the warning even when it is totp, so no code is drawn for it; other
        // types show nothing here.
        when {
            item.broken -> LuIcon(Lu.Warning, null, size = 18.dp, tint = tokens.destructive)
            item.type == "totp" -> TotpCodeText(item.data, onDark = true)
        }
    }
}
