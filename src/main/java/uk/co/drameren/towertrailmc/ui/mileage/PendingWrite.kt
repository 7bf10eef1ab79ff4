/*
 * Commands the mileage view model can send, each with confirmation flags that start false. When
 * the repository asks for confirmation, the view model copies the stored command with the relevant
 * flag set to true and sends it again, reusing the same input and any flags already set.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput

sealed interface PendingWrite {
    data class CreateVehicle(
        val input: NewVehicleInput,
        val allowDuplicateRegistration: Boolean = false
    ) : PendingWrite

    data class UpdateVehicle(
        val vehicleId: String,
        val input: NewVehicleInput,
        val allowDuplicateRegistration: Boolean = false,
        val confirmOpeningImpact: Boolean = false
    ) : PendingWrite

    data class SaveReading(
        val input: ClosingReadingInput,
        val confirmAffectedReports: Boolean = false
    ) : PendingWrite

    data class SaveManualJourney(
        val input: ManualJourneyInput,
        val confirmOutsideWindow: Boolean = false
    ) : PendingWrite

    data class DeleteReading(
        val readingId: String,
        val confirmed: Boolean = false
    ) : PendingWrite
}
