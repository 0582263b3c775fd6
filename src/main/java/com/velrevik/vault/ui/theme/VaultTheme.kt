/*
 * Builds the vault screen theme for Compose. It defines two fixed token palettes, maps a palette
 * onto a Material 3 color scheme, and wraps content in a layer that sits on top of the shared
 * VelrevikTheme. VaultTheme picks a palette from its flag and publishes it through
 * LocalVaultTokens, so content can read tokens that Material has no slot for, such as warning or
 * ring. It then passes the mapped colors, its own shapes and serif headline typography to an inner
 * MaterialTheme. The base typography must be read inside VelrevikTheme and before the inner
 * MaterialTheme, or the copies would start from other values.
 */
package com.velrevik.vault.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.vault.R

/**
 * The light palette: dark = false sends it through lightColorScheme. Its warning pair reuses the
 * accent pair's values, and muted equals secondary, so those roles look the same on screen.
 */
internal val LightTokens =
    VaultTokens(
        background = Color(0xFFFAF7F0),
        foreground = Color(0xFF1C1917),
        card = Color(0xFFFFFDF8),
        cardForeground = Color(0xFF1C1917),
        primary = Color(0xFFE0612A),
        primaryForeground = Color(0xFFFFFAF5),
        secondary = Color(0xFFF1ECE1),
        secondaryForeground = Color(0xFF2A2620),
        muted = Color(0xFFF1ECE1),
        mutedForeground = Color(0xFF78716C),
        accent = Color(0xFFF6E9DC),
        accentForeground = Color(0xFF7C3A16),
        destructive = Color(0xFFB91C1C),
        destructiveForeground = Color(0xFFFFF7F7),
        input = Color(0xFFE7E2D6),
        border = Color(0xFFE2DCCD),
        ring = Color(0xFFF5F1E8),
        warning = Color(0xFFF6E9DC),
        warningForeground = Color(0xFF7C3A16),
        dark = false,
    )
/**
 * The dark palette: dark = true routes it through darkColorScheme. Here input, secondary and muted
 * share one color, so the outline role matches the secondary container and high surface
 * containers.
 */
internal val DarkTokens =
    VaultTokens(
        background = Color(0xFF17150F),
        foreground = Color(0xFFF5F1E6),
        card = Color(0xFF201D15),
        cardForeground = Color(0xFFF5F1E6),
        primary = Color(0xFFF2884B),
        primaryForeground = Color(0xFF1C1917),
        secondary = Color(0xFF2A271E),
        secondaryForeground = Color(0xFFF5F1E6),
        muted = Color(0xFF2A271E),
        mutedForeground = Color(0xFFA8A29E),
        accent = Color(0xFF33271C),
        accentForeground = Color(0xFFF7C9A6),
        destructive = Color(0xFFEF4444),
        destructiveForeground = Color(0xFF1C1917),
        input = Color(0xFF2A271E),
        border = Color(0xFF34301F),
        ring = Color(0xFF1B1810),
        warning = Color(0xFF33271C),
        warningForeground = Color(0xFFF7C9A6),
        dark = true,
    )

/**
 * Reads outside any VaultTheme get LightTokens. Because the local is static, providing a different
 * value recomposes the whole provided subtree instead of tracking individual reads.
 */
internal val LocalVaultTokens = staticCompositionLocalOf { LightTokens }

/**
 * Only the SemiBold face is bundled, which matches the weight every serif override below requests.
 */
internal val Serif = FontFamily(Font(R.font.fraunces_semibold, FontWeight.SemiBold))

/**
 * Both branches pass the same arguments, so the dark flag only decides which builder fills the
 * roles not listed here, such as tertiary, inverse and scrim. The secondary roles are crossed. For
 * example, the light secondary becomes 0xFF7C3A16 with onSecondary 0xFFF6E9DC, while the token
 * named secondary feeds secondaryContainer.
 */
private fun VaultTokens.scheme() =
    if (dark) {
        darkColorScheme(
            primary = primary,
            onPrimary = primaryForeground,
            primaryContainer = accent,
            onPrimaryContainer = accentForeground,
            secondary = accentForeground,
            onSecondary = accent,
            secondaryContainer = secondary,
            onSecondaryContainer = secondaryForeground,
            background = background,
            onBackground = foreground,
            surface = card,
            onSurface = cardForeground,
            surfaceVariant = muted,
            onSurfaceVariant = mutedForeground,
            error = destructive,
            onError = destructiveForeground,
            outline = input,
            outlineVariant = border,
            surfaceContainer = card,
            surfaceContainerHigh = secondary,
            surfaceContainerHighest = secondary,
            surfaceContainerLow = card,
            surfaceContainerLowest = background,
        )
    } else {
        // This builder mirrors the dark one above. A role added to one branch but not the other
        // would differ only in the theme it was left out of.
        lightColorScheme(
            primary = primary,
            onPrimary = primaryForeground,
            primaryContainer = accent,
            onPrimaryContainer = accentForeground,
            secondary = accentForeground,
            onSecondary = accent,
            secondaryContainer = secondary,
            onSecondaryContainer = secondaryForeground,
            background = background,
            onBackground = foreground,
            surface = card,
            onSurface = cardForeground,
            surfaceVariant = muted,
            onSurfaceVariant = mutedForeground,
            error = destructive,
            onError = destructiveForeground,
            outline = input,
            outlineVariant = border,
            surfaceContainer = card,
            surfaceContainerHigh = secondary,
            surfaceContainerHighest = secondary,
            surfaceContainerLow = card,
            surfaceContainerLowest = background,
        )
    }

@Composable
fun VaultTheme(
    darkTheme: Boolean,
    content: @Composable () -> Unit,
) {
    // Tokens follow the darkTheme argument, not the system setting, and the same flag goes to
    // VelrevikTheme so both layers agree.
    val tokens = if (darkTheme) DarkTokens else LightTokens
    // The content lambda runs inside the base theme, so the MaterialTheme reads below return
    // VelrevikTheme's values.
    VelrevikTheme(darkTheme) {
        // This reads the typography supplied by VelrevikTheme, before the override below, so the
        // copies keep its sizes and line heights.
        val typography = MaterialTheme.typography
        // Takes the ISO language code of the primary configured locale. A device set to fa-IR
        // yields "fa" and takes the first branch below.
        val locale =
            LocalConfiguration.current.locales[0].language
        // Arabic-script languages keep the base headline font family instead of the serif.
        val serif =
            if (locale in setOf("ar", "fa", "ur")) {
                // This is the base headline family, so these languages keep whatever family
                // VelrevikTheme assigns.
                typography.headlineMedium.fontFamily
            } else {
                Serif
            }
        // Only five styles change. Each is forced to SemiBold and the chosen family, and
        // headlineSmall also gets a fixed 26.sp size. Every other style, and every other attribute
        // of these five, stays as VelrevikTheme supplied it.
        val vaultTypography =
            typography.copy(
                displaySmall =
                    typography.displaySmall.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serif,
                    ),
                headlineLarge =
                    typography.headlineLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serif,
                    ),
                headlineMedium =
                    typography.headlineMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serif,
                    ),
                headlineSmall =
                    typography.headlineSmall.copy(
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serif,
                    ),
                titleLarge =
                    typography.titleLarge.copy(
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = serif,
                    ),
            )
        // The tokens are provided around MaterialTheme, so the content lambda can read
        // LocalVaultTokens.current alongside the Material colors.
        CompositionLocalProvider(LocalVaultTokens provides tokens) {
            // This MaterialTheme sits inside VelrevikTheme, so its colors, shapes and typography
            // replace the base theme's values for the content. Anything VelrevikTheme provides
            // beyond these three still reaches the content.
            MaterialTheme(
                colorScheme = tokens.scheme(),
                shapes =
                    Shapes(
                        extraSmall = RoundedCornerShape(6.dp),
                        small = RoundedCornerShape(8.dp),
                        medium = RoundedCornerShape(10.dp),
                        large = RoundedCornerShape(14.dp),
                        extraLarge = RoundedCornerShape(24.dp),
                    ),
                typography = vaultTypography,
                content = content,
            )
        }
    }
}
