/*
 * Holds one odometer reading as immutable values; readingKind is an unchecked string, and only the
 * note may be null.
 */
package uk.co.drameren.towertrailmc.data.mileage

data class OdometerReadingEntity(
    val readingId: String,
    val vehicleId: String,
    val accountingDate: String,
    val odometerMiles: Long,
    val readingKind: String,
    val recordedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val note: String?,
)
