/*
 * Builds a new Compose MutableState holding the copied journey's ignore reason, starting as an
 * empty string when that reason is null.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney

internal class CopiedReasonStateFactory(private val journey: CopiedJourney) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        journey.ignoreReason.orEmpty().let(::mutableStateOf)
}
