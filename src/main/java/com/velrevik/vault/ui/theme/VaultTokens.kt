package com.velrevik.vault.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** One palette of the vault's colour tokens; [dark] tells which Material defaults fill the rest. */
@Immutable
data class VaultTokens(
    val background: Color,
    val foreground: Color,
    val card: Color,
    val cardForeground: Color,
    val primary: Color,
    val primaryForeground: Color,
    val secondary: Color,
    val secondaryForeground: Color,
    val muted: Color,
    val mutedForeground: Color,
    val accent: Color,
    val accentForeground: Color,
    val destructive: Color,
    val destructiveForeground: Color,
    val input: Color,
    val border: Color,
    val ring: Color,
    val warning: Color,
    val warningForeground: Color,
    val dark: Boolean,
) {
    /** The drawer and its selected rows share the card surface and the accent pair. */
    val sidebar: Color get() = card
    /**
     * Derived rather than stored, so no palette can give the drawer colours of its own. Changing
     * card or accent changes the drawer too.
     */
    val sidebarAccent: Color get() = accent
    val sidebarAccentForeground: Color get() = accentForeground
}
