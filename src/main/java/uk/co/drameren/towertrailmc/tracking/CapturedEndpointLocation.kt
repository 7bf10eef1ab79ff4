/*
 * Records one endpoint location attempt for an event; position fields are nullable, so attempts
 * without a fix still fit.
 */
package uk.co.drameren.towertrailmc.tracking

data class CapturedEndpointLocation(
    val evidenceId: String,
    val eventId: String,
    val tagType: String,
    val status: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val fixTimeEpochMillis: Long?,
    val capturedTimeEpochMillis: Long?,
    val attemptedAtEpochMillis: Long,
)
