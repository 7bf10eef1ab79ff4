/*
 * Holds one manual journey tied to a mileage report by id, with a review state and an optional
 * ignore reason.
 */
package uk.co.drameren.towertrailmc.domain.mileage

/**
 * Times, locations and endpoint details are all nullable, so a journey may be only partly filled
 * in.
 */
data class ManualJourney(
    val manualJourneyId: String,
    val mileageReportId: String,
    val startTimeEpochMillis: Long?,
    val endTimeEpochMillis: Long?,
    val startLocationText: String?,
    val endLocationText: String?,
    val purpose: String?,
    val note: String?,
    val reviewState: JourneyReviewState,
    val ignoreReason: String?,
    val startDetails: EndpointDetails? = null,
    val endDetails: EndpointDetails? = null
)
