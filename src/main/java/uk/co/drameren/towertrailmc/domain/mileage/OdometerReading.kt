/*
 * Odometer reading of one vehicle on an accounting date; both timestamps are epoch milliseconds
 * and the note may be null.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.LocalDate

data class OdometerReading(
    val readingId: String,
    val vehicleId: String,
    val accountingDate: LocalDate,
    val odometerMiles: Long,
    val kind: ReadingKind,
    val recordedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val note: String?,
)
