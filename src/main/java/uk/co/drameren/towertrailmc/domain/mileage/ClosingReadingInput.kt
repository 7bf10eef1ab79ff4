/*
 * Bundles a vehicle id, accounting date and odometer miles with an optional note; readingId
 * defaults to null when omitted.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.LocalDate

data class ClosingReadingInput(
    val vehicleId: String,
    val accountingDate: LocalDate,
    val odometerMiles: Long,
    val note: String?,
    val readingId: String? = null,
)
