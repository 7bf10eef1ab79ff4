/*
 * Holds a mileage report's identifiers, accounting date and timestamps as an immutable value.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.LocalDate

/**
 * note has no default and must be passed even when null; only journeyReviewedAtEpochMillis
 * defaults.
 */
data class MileageReport(
    val mileageReportId: String,
    val vehicleId: String,
    val accountingDate: LocalDate,
    val previousReadingId: String,
    val closingReadingId: String,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val journeyReviewedAtEpochMillis: Long? = null,
    val note: String?
)
