/*
 * Stores the given manual journey's ID in the shared action-selection state when called, so the
 * object can serve as a click handler.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.runtime.MutableState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney

class ManualJourneyActionClick(
    private val journey: ManualJourney,
    private val manualActionIdState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        manualActionIdState.value = journey.manualJourneyId
    }
}
