/*
 * Normalizes the new vehicle's details, validates the normalized input, and only when validation
 * finds no issues runs the duplicate check and inserts inside one Room transaction. A validation
 * failure therefore returns before any transaction is opened.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput

internal suspend fun RoomMileageRepository.createVehicleAttempt(
    input: NewVehicleInput,
    allowDuplicateRegistration: Boolean,
): MileageWriteResult {
    val normalizedDetails = MileageRules.normalizeVehicleDetails(input.details)
    val normalizedInput =
        input.copy(details = normalizedDetails)
    // Validation runs on the normalized copy, so it judges the same values that will be stored.
    val issues = MileageRules.validateNewVehicle(normalizedInput)
    if (issues.isNotEmpty()) return MileageWriteResult.Invalid(issues)
    return database.withTransaction {
        createVehicleInTransaction(
            normalizedDetails = normalizedDetails,
            allowDuplicateRegistration = allowDuplicateRegistration,
            normalizedInput = normalizedInput,
        )
    }
}
