/*
 * Applies a vehicle edit within a transaction the caller opens. It loads the vehicle and its
 * opening reading, and rejects a duplicate registration unless one is allowed. It checks the
 * proposed opening against the earliest later reading and asks for confirmation before a changed
 * opening affects later periods. On success it writes the vehicle, then the changed opening
 * reading, then the next reading's closing report.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput

internal suspend fun RoomMileageRepository.updateVehicleTransaction(
    vehicleId: String,
    normalizedDetails: VehicleDetailsInput,
    allowDuplicateRegistration: Boolean,
    normalizedInput: NewVehicleInput,
    confirmOpeningImpact: Boolean,
): MileageWriteResult {
    val existingVehicle = dao.vehicleById(vehicleId)
        ?: return MileageWriteResult.Failure("Vehicle no longer exists.")
    val opening = dao.openingReading(vehicleId)
        ?: return MileageWriteResult.Failure("Opening odometer is missing.")
    val duplicate = dao.vehicleByRegistration(normalizedDetails.registration, vehicleId)
    if (duplicate != null && !allowDuplicateRegistration) {
        // The conflicting vehicle's id is returned so the caller can show it or retry with
        // allowDuplicateRegistration.
        return MileageWriteResult.DuplicateRegistration(duplicate.vehicleId)
    }
    val openingDate = normalizedInput.openingAccountingDate.toString()
    // Keeps the stored opening's id and other fields and replaces only the date and miles, so it
    // can be validated as if it were already saved.
    val proposedOpening = opening.copy(accountingDate = openingDate, odometerMiles = normalizedInput.openingOdometerMiles).toDomain()
    val readings = dao.readingsForVehicle(vehicleId)
    val otherReadings = readings.filterNot { it.readingId == opening.readingId }.map(OdometerReadingEntity::toDomain)
    // The earliest remaining reading is the upper bound for the opening; no lower bound is passed.
    val next = otherReadings.minWithOrNull(RoomMileageRepository.readingComparator)
    val readingIssues = MileageRules.validateReadingBetween(proposedOpening, null, next)
    if (readingIssues.isNotEmpty()) return MileageWriteResult.Invalid(readingIssues)
    val openingChanged = opening.accountingDate != proposedOpening.accountingDate.toString() || opening.odometerMiles != proposedOpening.odometerMiles
    // For example, if 12000 changes to 12500 with two later readings and no confirmation, this
    // returns "recalculates 2 later mileage period(s)" and writes nothing.
    if (openingChanged && otherReadings.isNotEmpty() && !confirmOpeningImpact) {
        return MileageWriteResult.ConfirmationRequired("Changing the opening odometer recalculates ${otherReadings.size} later mileage period(s).")
    }
    // One timestamp is shared by the vehicle and reading updates.
    val now = nowEpochMillis()
    dao.updateVehicle(
        existingVehicle.copy(
            registration = normalizedDetails.registration,
            nickname = normalizedDetails.nickname,
            make = normalizedDetails.make,
            model = normalizedDetails.model,
            fuelType = normalizedDetails.fuelType,
            oilType = normalizedDetails.oilType,
            bluetoothName = normalizedDetails.bluetoothName,
            updatedAtEpochMillis = now,
            isActive = normalizedDetails.isActive,
        ),
    )
    if (openingChanged) {
        dao.updateReading(
            opening.copy(
                accountingDate = proposedOpening.accountingDate.toString(),
                odometerMiles = proposedOpening.odometerMiles,
                updatedAtEpochMillis = now,
            ),
        )
        // Only the first later reading's closing report is refreshed, and only when such a reading
        // exists.
        next?.let { nextReading -> updateClosingReport(nextReading, opening.readingId, now) }
    }
    return MileageWriteResult.Success(vehicleId)
}
