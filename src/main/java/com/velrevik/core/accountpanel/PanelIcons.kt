/*
 * Maps each panel action role to a stock Material filled icon, so callers name roles rather than
 * glyphs, and changing a glyph here updates every place that role is used.
 */
package com.velrevik.core.accountpanel

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons used by the account panel's actions. */
internal object PanelIcons {
    val Add: ImageVector = Icons.Filled.Add
    val ManageAccounts: ImageVector = Icons.Filled.Settings
    val Spark: ImageVector = Icons.Filled.Star
    val Language: ImageVector = Icons.Filled.Info
}
