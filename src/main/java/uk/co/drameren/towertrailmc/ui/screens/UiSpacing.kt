package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.unit.dp

/**
 * Shared dp sizes; internal, so they are visible only within this module.
 */
internal val PageMargin = 24.dp
internal val CardPadding = 20.dp
internal val PrimaryButtonHeight = 52.dp
