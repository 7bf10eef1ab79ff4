package uk.co.drameren.towertrailmc.domain.mileage

/**
 * Domain model representing a vehicle in the mileage tracking system.
 */
data class Vehicle(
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
) {
    /** Label for display: the nickname, or the registration when no nickname is set. */
    val displayName: String get() = nickname ?: registration
}
