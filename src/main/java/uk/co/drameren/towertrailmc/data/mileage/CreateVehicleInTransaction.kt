/*
 * Performs the writes for a new vehicle inside the transaction opened by createVehicleAttempt. It
 * rejects a registration that is already taken unless duplicates are allowed, then inserts the
 * vehicle row and its opening odometer reading. Because both inserts share the caller's
 * transaction, a vehicle is not left without its opening reading.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput

internal suspend fun RoomMileageRepository.createVehicleInTransaction(
    normalizedDetails: VehicleDetailsInput,
    allowDuplicateRegistration: Boolean,
    normalizedInput: NewVehicleInput,
): MileageWriteResult {
    val duplicate = dao.vehicleByRegistration(normalizedDetails.registration)
    // When duplicates are allowed, the existing vehicle is ignored and a second vehicle with the
    // same registration is created.
    if (duplicate != null && !allowDuplicateRegistration) {
        return MileageWriteResult.DuplicateRegistration(duplicate.vehicleId)
    }
    // One timestamp fills the created and updated fields on both rows, so they match exactly.
    val now = nowEpochMillis()
    val vehicleId = newId()
    val openingReadingId = newId()
    dao.insertVehicle(
        VehicleEntity(
            vehicleId = vehicleId,
            registration = normalizedDetails.registration,
            nickname = normalizedDetails.nickname,
            make = normalizedDetails.make,
            model = normalizedDetails.model,
            fuelType = normalizedDetails.fuelType,
            oilType = normalizedDetails.oilType,
            bluetoothName = normalizedDetails.bluetoothName,
            createdAtEpochMillis = now,
            updatedAtEpochMillis = now,
            isActive = normalizedDetails.isActive,
        ),
    )
    dao.insertReading(
        OdometerReadingEntity(
            readingId = openingReadingId,
            vehicleId = vehicleId,
            accountingDate = normalizedInput.openingAccountingDate.toString(),
            odometerMiles = normalizedInput.openingOdometerMiles,
            readingKind = "OPENING",
            recordedAtEpochMillis = now,
            updatedAtEpochMillis = now,
            note = null,
        ),
    )
    return MileageWriteResult.Success(vehicleId)
}
