/*
 * Holds manual journey fields as entered, without the review state and ignore reason that
 * ManualJourney carries.
 */
package uk.co.drameren.towertrailmc.domain.mileage

/**
 * manualJourneyId defaults to null, so an input may come without an id.
 */
data class ManualJourneyInput(
    val mileageReportId: String,
    val startTimeEpochMillis: Long?,
    val endTimeEpochMillis: Long?,
    val startLocationText: String?,
    val endLocationText: String?,
    val purpose: String?,
    val note: String?,
    val manualJourneyId: String? = null,
    val startDetails: EndpointDetails? = null,
    val endDetails: EndpointDetails? = null
)
