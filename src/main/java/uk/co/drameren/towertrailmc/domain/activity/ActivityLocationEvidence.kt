/*
 * One GPS tagging attempt for an event: coordinates, accuracy and times are nullable, while the
 * attempt time is always present.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class ActivityLocationEvidence(
    val evidenceId: String,
    val eventId: String,
    val tagType: GpsTagType,
    val status: LocationEvidenceStatus,
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val fixTimeEpochMillis: Long?,
    val capturedTimeEpochMillis: Long?,
    val attemptedAtEpochMillis: Long
)
