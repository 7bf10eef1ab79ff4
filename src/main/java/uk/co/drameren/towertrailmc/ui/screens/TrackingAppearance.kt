package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code in this file can create or read it.
 */
private data class TrackingAppearance(
    val label: String,
    val background: Color,
    val content: Color
)
