/*
 * Groups vehicle details with an opening accounting date and odometer mileage.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.LocalDate

data class NewVehicleInput(
    val details: VehicleDetailsInput,
    val openingAccountingDate: LocalDate,
    val openingOdometerMiles: Long,
)
