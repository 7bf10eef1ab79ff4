package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Label and colours of the tracking status control for one tracking health.
 */
internal data class TrackingAppearance(
    val label: String,
    val background: Color,
    val content: Color
)
