/*
 * Stores mileage UI state, a mileage view model and three nullable selection holders, and forwards
 * them positionally to cycleVehicle each time this no-argument callback runs.
 */
package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.drameren.towertrailmc.ui.mileage.MileageUiState
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel

private class MileageCycleVehicle2(
    private val mileageState: State<MileageUiState>,
    private val selectedVehicleId: MutableState<String?>,
    private val mileageViewModel: MileageViewModel,
    private val selectedReportId: MutableState<String?>,
    private val selectedCopiedJourneyId: MutableState<String?>,
) : () -> Unit {
    /**
     * The order must match cycleVehicle's parameters. The three MutableState<String?> arguments
     * share a type, so swapping them would still compile.
     */
    override fun invoke() = cycleVehicle(mileageState, selectedVehicleId, mileageViewModel, selectedReportId, selectedCopiedJourneyId)
}
