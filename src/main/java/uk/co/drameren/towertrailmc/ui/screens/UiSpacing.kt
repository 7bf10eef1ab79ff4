/*
 * Shared spacing and height sizes, in dp, for screen layouts.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.unit.dp

internal val pageMargin = 24.dp
internal val cardPadding = 20.dp
internal val primaryButtonHeight = 52.dp
