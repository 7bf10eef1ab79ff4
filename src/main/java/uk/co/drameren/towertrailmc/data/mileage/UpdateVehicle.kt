/*
 * Normalizes the edited vehicle details and validates them with MileageRules, returning Invalid
 * before any database access. Only input that passes reaches updateVehicleTransaction. That call
 * runs inside one Room transaction, so its lookups and writes commit or roll back together.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction

import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput

internal suspend fun RoomMileageRepository.updateVehicleAttempt(
        vehicleId: String,
        input: NewVehicleInput,
        allowDuplicateRegistration: Boolean,
        confirmOpeningImpact: Boolean,
    ): MileageWriteResult {
        val normalizedDetails = MileageRules.normalizeVehicleDetails(input.details)
        // Validation runs on the normalized copy, so the rules judge the same values that are
        // later stored.
        val normalizedInput = input.copy(details = normalizedDetails)
        val issues = MileageRules.validateNewVehicle(normalizedInput)
        if (issues.isNotEmpty()) return MileageWriteResult.Invalid(issues)

        return database.withTransaction {
            updateVehicleTransaction(
                vehicleId = vehicleId,
                allowDuplicateRegistration = allowDuplicateRegistration,
                normalizedInput = normalizedInput,
                confirmOpeningImpact = confirmOpeningImpact,
                normalizedDetails = normalizedDetails,
            )
        }
    }
