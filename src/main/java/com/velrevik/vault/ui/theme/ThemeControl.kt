package com.velrevik.vault.ui.theme

/**
 * Holds the current mode together with the callback that moves to the next mode.
 */
class ThemeControl(
    val mode: ThemeMode,
    val cycle: () -> Unit,
)
