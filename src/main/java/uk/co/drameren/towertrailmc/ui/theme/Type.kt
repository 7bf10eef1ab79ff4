/*
 * Defines the app typography. Every Material text role uses the sans-serif family with zero letter
 * spacing, and roles differ only in size, line height and weight, which are set through a private
 * Int extension.
 */
package uk.co.drameren.towertrailmc.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val Typography = Typography(
    headlineLarge = 30.textStyle(38, FontWeight.Bold),
    headlineMedium = 30.textStyle(38, FontWeight.Bold),
    headlineSmall = 22.textStyle(28, FontWeight.SemiBold),
    titleLarge = 22.textStyle(28, FontWeight.Medium),
    titleMedium = 20.textStyle(26, FontWeight.SemiBold),
    titleSmall = 20.textStyle(28, FontWeight.Medium),
    bodyLarge = 17.textStyle(24, FontWeight.Normal),
    bodyMedium = 16.textStyle(24, FontWeight.Normal),
    bodySmall = 14.textStyle(20, FontWeight.Normal),
    labelLarge = 15.textStyle(20, FontWeight.SemiBold),
    labelMedium = 13.textStyle(18, FontWeight.Medium),
    labelSmall = 13.textStyle(18, FontWeight.Medium)
)

/**
 * The receiver is the font size in sp and the argument is the line height in sp, so
 * 17.textStyle(24, FontWeight.Normal) gives 17 sp text on 24 sp lines.
 */
private fun Int.textStyle(
    lineHeight: Int,
    fontWeight: FontWeight
) = TextStyle(
    fontFamily = FontFamily.SansSerif,
    fontWeight = fontWeight,
    fontSize = sp,
    lineHeight = lineHeight.sp,
    letterSpacing = 0.sp
)
