/*
 * Builds the app's one dark Material 3 theme: a fixed colour scheme with cyan primary and
 * secondary, green tertiary and near-black backgrounds, plus rounded corner shapes and the
 * typography defined alongside. One composable wrapper applies all of it around screen content.
 */
package uk.co.drameren.towertrailmc.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Always dark: there is no light scheme or dynamic colour here, so the system theme setting does
 * not change these colours. Primary and secondary share the same values.
 */
private val TowerTrailColors = darkColorScheme(
    primary = Color(0xFF22C7D9),
    onPrimary = Color(0xFF001F24),
    primaryContainer = Color(0xFF12383E),
    onPrimaryContainer = Color(0xFFF2F4F5),
    secondary = Color(0xFF22C7D9),
    onSecondary = Color(0xFF001F24),
    secondaryContainer = Color(0xFF12383E),
    onSecondaryContainer = Color(0xFFF2F4F5),
    tertiary = Color(0xFF4BCB72),
    background = Color(0xFF080B0D),
    onBackground = Color(0xFFF2F4F5),
    surface = Color(0xFF191D20),
    onSurface = Color(0xFFF2F4F5),
    surfaceVariant = Color(0xFF20252A),
    onSurfaceVariant = Color(0xFFB8C0C7),
    error = Color(0xFFF28B82),
    onError = Color(0xFF080B0D),
    errorContainer = Color(0xFF4B2020),
    onErrorContainer = Color(0xFFF2F4F5),
    outline = Color(0xFF454C53),
    outlineVariant = Color(0xFF454C53),
    surfaceContainerLowest = Color(0xFF080B0D),
    surfaceContainer = Color(0xFF191D20),
    surfaceContainerHigh = Color(0xFF20252A),
    surfaceContainerHighest = Color(0xFF20252A),
    surfaceContainerLow = Color(0xFF151719)
)

@Composable
fun TowerTrailMCTheme(
    content: @Composable () -> Unit
) {
    // Medium and large shapes share a 20 dp radius, while small uses 16 dp.
    MaterialTheme(
        colorScheme = TowerTrailColors,
        shapes = Shapes(
            small = RoundedCornerShape(16.dp),
            medium = RoundedCornerShape(20.dp),
            large = RoundedCornerShape(20.dp)
        ),
        typography = Typography,
        content = content
    )
}
