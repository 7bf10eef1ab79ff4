/*
 * Builds a new Compose MutableState holding the copied journey's note, starting as an empty string
 * when the note is null.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney

internal class CopiedNoteStateFactory(private val journey: CopiedJourney) : () -> MutableState<String> {
    override fun invoke(): MutableState<String> =
        journey.note.orEmpty().let(::mutableStateOf)
}
