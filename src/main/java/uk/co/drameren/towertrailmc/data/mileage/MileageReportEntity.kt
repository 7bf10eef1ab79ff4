/*
 * Holds one mileage report as immutable values: string IDs for the vehicle and both readings,
 * epoch-millisecond times, and an optional review time and note.
 */
package uk.co.drameren.towertrailmc.data.mileage

data class MileageReportEntity(
    val mileageReportId: String,
    val vehicleId: String,
    val accountingDate: String,
    val previousReadingId: String,
    val closingReadingId: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val journeyReviewedAtEpochMillis: Long?,
    val note: String?,
)
