/*
 * Builds the app's Material 3 theme from the brand color tokens. One light and one dark scheme map
 * those tokens onto Material color roles, and the composable picks one and adds typography from
 * velrevikTypography. The dark flag defaults to the system setting, so callers pass it only to
 * force a mode.
 */
package com.velrevik.core.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Background and surface share one paper color here. Roles not listed keep Material's light
 * defaults.
 */
private val LightColors = lightColorScheme(
    primary = VelrevikColors.Accent,
    onPrimary = VelrevikColors.PaperLight,
    primaryContainer = VelrevikColors.AccentWash,
    onPrimaryContainer = VelrevikColors.AccentInk,
    background = VelrevikColors.PaperLight,
    onBackground = VelrevikColors.InkLight,
    surface = VelrevikColors.PaperLight,
    onSurface = VelrevikColors.InkLight,
    surfaceVariant = VelrevikColors.Paper2Light,
    onSurfaceVariant = VelrevikColors.InkSoftLight,
    outline = VelrevikColors.MutedLight,
    outlineVariant = VelrevikColors.LineLight,
)

/**
 * Unlike the light scheme, surface uses CardDark rather than the background color.
 */
private val DarkColors = darkColorScheme(
    primary = VelrevikColors.AccentDark,
    onPrimary = VelrevikColors.PaperDark,
    primaryContainer = VelrevikColors.AccentWashDark,
    onPrimaryContainer = VelrevikColors.AccentInkDark,
    background = VelrevikColors.PaperDark,
    onBackground = VelrevikColors.InkDark,
    surface = VelrevikColors.CardDark,
    onSurface = VelrevikColors.InkDark,
    surfaceVariant = VelrevikColors.Paper2Dark,
    onSurfaceVariant = VelrevikColors.InkSoftDark,
    outline = VelrevikColors.MutedDark,
    outlineVariant = VelrevikColors.LineDark,
)

@Composable
fun VelrevikTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colors and typography are set, so shapes stay at Material's defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = velrevikTypography(),
        content = content,
    )
}
