/*
 * Carries the Vehicle fields except its ID and timestamps, and isActive defaults to true.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class VehicleDetailsInput(
    val registration: String,
    val nickname: String?,
    val make: String?,
    val model: String?,
    val fuelType: String?,
    val oilType: String?,
    val bluetoothName: String?,
    val isActive: Boolean = true,
)
