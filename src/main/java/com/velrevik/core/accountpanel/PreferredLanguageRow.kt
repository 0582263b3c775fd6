package com.velrevik.core.accountpanel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Fixed slot width for an up/down/remove [IconButton]. */
private val ChipIconSize = 40.dp

/** One row in the preference stack: flag + endonym + role line +
 *  up / down / remove buttons. The up button is disabled for the first
 *  (preferred) row, the down button for the last of [count] rows, and all
 *  three while [locked]. */
@Composable
fun PreferredLanguageRow(
    tag: String,
    index: Int,
    count: Int,
    locked: Boolean,
    onMove: (from: Int, to: Int) -> Unit,
    onRemove: () -> Unit,
) {
    val language = panelLanguage(tag)
    // An unknown tag returns null, so the raw tag is shown instead, and it also feeds the button
    // descriptions.
    val endonym = language?.endonym ?: tag
    // Only the first row is the preferred row; it drives the disabled up button and the subtitle
    // wording.
    val isPreferredRow = index == 0
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        LanguageFlag(tag = tag)

        // Weight 1 gives the text column all the width left after the flag and the buttons, which
        // is what makes the ellipsis take effect.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TextDirection.Content lays out the endonym by its own script, so a right-to-left
            // name reads correctly inside a left-to-right panel and vice versa.
            Text(
                text = endonym,
                style =
                    MaterialTheme.typography.bodyLarge.copy(
                        textDirection = TextDirection.Content,
                    ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Both lines keep to one line with an ellipsis so that long names never push the three
            // fixed-width buttons off the row.
            Text(
                text = languageSubtitle(tag, isPreferredRow),
                color = subtitleColor(),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        // Move up: disabled for the preferred row and while locked.
        IconButton(
            onClick = { onMove(index, index - 1) },
            modifier = Modifier.size(ChipIconSize),
            enabled = !locked && !isPreferredRow,
        ) {
            // Each button's description includes the endonym, so a screen reader says which
            // language a move or removal applies to.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowUp,
                contentDescription = stringResource(R.string.panel_language_move_up, endonym),
                modifier = Modifier.size(20.dp),
            )
        }
        // Move down: disabled for the last row and while locked.
        IconButton(
            onClick = { onMove(index, index + 1) },
            modifier = Modifier.size(ChipIconSize),
            enabled = !locked && index < count - 1,
        ) {
            // The move goes to index + 1, which only exists when index < count - 1; count of 1
            // disables this.
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = stringResource(R.string.panel_language_move_down, endonym),
                modifier = Modifier.size(20.dp),
            )
        }
        // Remove: disabled while locked.
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(ChipIconSize),
            enabled = !locked,
        ) {
            // The close glyph is drawn at 18dp instead of 20dp and takes a muted tint.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = stringResource(R.string.panel_language_remove, endonym),
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
