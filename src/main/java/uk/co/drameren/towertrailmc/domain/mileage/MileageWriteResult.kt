/*
 * Sealed set of outcomes a mileage write can end in, so a when over them can cover every case
 * without an else branch.
 */
package uk.co.drameren.towertrailmc.domain.mileage

sealed interface MileageWriteResult {
    data class Success(val id: String) : MileageWriteResult

    data class Invalid(val issues: List<ValidationIssue>) : MileageWriteResult

    data class ConfirmationRequired(val message: String) : MileageWriteResult

    data class Failure(val message: String) : MileageWriteResult

    /**
     * Duplicate outcomes carry the existing record's id rather than a message.
     */
    data class DuplicateRegistration(val existingVehicleId: String) : MileageWriteResult

    data class DuplicateClosingReading(val existingReadingId: String) : MileageWriteResult
}
