/*
 * Wraps a vehicle-cycling action as a no-argument callback. The constructor stores the mileage UI
 * state, the mileage view model and three nullable selection holders, and each call passes them by
 * name to cycleVehicle.
 */
package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.drameren.towertrailmc.ui.mileage.MileageUiState
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel

private class MileageCycleVehicle(
    private val mileageState: State<MileageUiState>,
    private val selectedVehicleId: MutableState<String?>,
    private val mileageViewModel: MileageViewModel,
    private val selectedReportId: MutableState<String?>,
    private val selectedCopiedJourneyId: MutableState<String?>,
) : () -> Unit {
    /**
     * All holders are passed as references, so cycleVehicle works with, and may update, the
     * selections as they stand when the callback runs.
     */
    override fun invoke() = cycleVehicle(
        mileageState = mileageState,
        selectedVehicleId = selectedVehicleId,
        mileageViewModel = mileageViewModel,
        selectedReportId = selectedReportId,
        selectedCopiedJourneyId = selectedCopiedJourneyId,
    )
}
