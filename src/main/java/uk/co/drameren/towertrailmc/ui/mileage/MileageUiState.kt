/*
 * Screen state pairing a mileage snapshot with the current write operation, starting empty and
 * Idle.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot

data class MileageUiState(
    val snapshot: MileageSnapshot = MileageSnapshot(
        vehicles = emptyList(),
        readings = emptyList(),
        reports = emptyList()
    ),
    val operation: MileageOperation = MileageOperation.Idle
)
