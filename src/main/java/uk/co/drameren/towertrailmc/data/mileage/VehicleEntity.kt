/*
 * Immutable record of one vehicle: a registration, optional details that may be null,
 * epoch-millisecond timestamps and an active flag.
 */
package uk.co.drameren.towertrailmc.data.mileage

data class VehicleEntity(
    val vehicleId: String,
    val registration: String,
    val nickname: String?,
    val make: String?,
    val model: String?,
    val fuelType: String?,
    val oilType: String?,
    val bluetoothName: String?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val isActive: Boolean,
)
