/*
 * Models mileage operation states as a closed set: idle, saving, success with an id and kind,
 * error or confirmation messages, and duplicates carrying the existing record's id.
 */
package uk.co.drameren.towertrailmc.ui.mileage

sealed interface MileageOperation {
    data object Idle : MileageOperation
    data object Saving : MileageOperation
    data class Success(val id: String, val kind: OperationKind) : MileageOperation
    data class Error(val message: String) : MileageOperation
    data class ConfirmationRequired(val message: String) : MileageOperation
    data class DuplicateRegistration(val existingVehicleId: String) : MileageOperation
    data class DuplicateClosingReading(val existingReadingId: String) : MileageOperation
}
