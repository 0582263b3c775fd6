package com.velrevik.core.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

private val Tajawal = FontFamily(
    Font(R.font.tajawal_regular, FontWeight.Normal),
    Font(R.font.tajawal_medium, FontWeight.Medium),
    Font(R.font.tajawal_bold, FontWeight.Bold),
)

private fun TextStyle.tajawal() = copy(fontFamily = Tajawal)

/** Material's type scale set in Tajawal. */
fun velrevikTypography(): Typography = Typography().run {
    Typography(
        displayLarge = displayLarge.tajawal(),
        displayMedium = displayMedium.tajawal(),
        displaySmall = displaySmall.tajawal(),
        headlineLarge = headlineLarge.tajawal(),
        headlineMedium = headlineMedium.tajawal(),
        headlineSmall = headlineSmall.tajawal(),
        titleLarge = titleLarge.tajawal(),
        titleMedium = titleMedium.tajawal(),
        titleSmall = titleSmall.tajawal(),
        bodyLarge = bodyLarge.tajawal(),
        bodyMedium = bodyMedium.tajawal(),
        bodySmall = bodySmall.tajawal(),
        labelLarge = labelLarge.tajawal(),
        labelMedium = labelMedium.tajawal(),
        labelSmall = labelSmall.tajawal(),
    )
}
