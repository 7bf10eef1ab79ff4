/*
 * Holds a manually entered journey tied to a mileage report; times, location text, purpose and
 * note may all be absent, and review state stays a plain string.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

/**
 * Endpoint details default to null, so a row built without them has only free-text locations.
 */
data class ManualJourneyEntity(
    val manualJourneyId: String,
    val mileageReportId: String,
    val startTimeEpochMillis: Long?,
    val endTimeEpochMillis: Long?,
    val startLocationText: String?,
    val endLocationText: String?,
    val purpose: String?,
    val note: String?,
    val reviewState: String,
    val ignoreReason: String?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val startDetails: EndpointDetails? = null,
    val endDetails: EndpointDetails? = null,
)
