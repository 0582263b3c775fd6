package com.velrevik.core.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Brand color tokens for the light and dark color schemes.
 */
object VelrevikColors {
    // Accent
    val Accent = Color(0xFFE0612A)

    /**
     * Accent tone used for text and icons on AccentWash panels (onPrimaryContainer).
     */
    val AccentInk = Color(0xFFB14716)

    // Accent wash (tinted panels)
    val AccentWash = Color(0xFFFCE8DB)

    // Canvas
    val PaperLight = Color(0xFFFFFFFF)
    val Paper2Light = Color(0xFFF6F5F4)

    // Ink
    val InkLight = Color(0xFF1F1C1A)
    val InkSoftLight = Color(0xFF46413D)
    val MutedLight = Color(0xFF837D77)

    // Lines
    val LineLight = Color(0xFFE9E7E4)

    // Dark
    val PaperDark = Color(0xFF141312)
    /**
     * Dark counterparts are mapped onto the same scheme roles as the light tokens in Theme.
     */
    val Paper2Dark = Color(0xFF1B1A18)
    /**
     * Dark surfaces use CardDark while background stays PaperDark, so cards stand apart from the
     * page.
     */
    val CardDark = Color(0xFF1E1D1B)
    val InkDark = Color(0xFFF4F2F0)
    val InkSoftDark = Color(0xFFD4D0CC)
    val MutedDark = Color(0xFF938D87)
    val LineDark = Color(0xFF242422)
    val AccentDark = Color(0xFFF2884B)
    val AccentInkDark = Color(0xFFF7A978)
    val AccentWashDark = Color(0xFF45301F)
}
