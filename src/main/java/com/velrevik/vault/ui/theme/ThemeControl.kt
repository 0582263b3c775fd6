package com.velrevik.vault.ui.theme

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.velrevik.vault.R

/**
 * Holds the current mode together with the callback that moves to the next mode.
 */
class ThemeControl(
    val mode: ThemeMode,
    val cycle: () -> Unit,
)

/**
 * The default shows System with a no-op cycle, so a toggle outside a provider renders but clicking
 * does nothing. Being static, changing the provided value recomposes the whole subtree below it.
 */
val LocalThemeControl = staticCompositionLocalOf { ThemeControl(ThemeMode.System) {} }

/** The Lucide glyph for a [mode]. */
@Composable
fun themeIcon(mode: ThemeMode): Int = when (mode) {
    // Each mode maps to one glyph; adding a ThemeMode makes this when non-exhaustive, so it must
    // gain a branch here.
    ThemeMode.System -> Lu.SunMoon
    ThemeMode.Light -> Lu.Sun
    ThemeMode.Dark -> Lu.Moon
}

/** The localized full name for a [mode] ("System" / "Light" / "Dark"). */
@Composable
fun themeLabel(mode: ThemeMode): String = stringResource(
    when (mode) {
        ThemeMode.System -> R.string.theme_system
        ThemeMode.Light -> R.string.theme_light
        ThemeMode.Dark -> R.string.theme_dark
    },
)

/**
 * The app theme cycle toggle (system → light → dark → …) as an icon button, muted so it sits quietly
 * among the chrome. Reads the shared [LocalThemeControl], so the glyph always reflects — and the click
 * advances — the one shared mode.
 */
@Composable
fun ThemeToggleButton(modifier: Modifier = Modifier) {
    val theme = LocalThemeControl.current
    IconButton(onClick = theme.cycle, modifier = modifier) {
        // The description names the control rather than the current mode, so it stays the same as
        // the mode cycles.
        LuIcon(themeIcon(theme.mode), contentDescription = stringResource(R.string.theme), tint = Vault.tokens.mutedForeground)
    }
}
