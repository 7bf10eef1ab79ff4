/*
 * Holds one review candidate linked to a mileage report by mileageReportId as an immutable record,
 * with equality and copy generated by the data class.
 */
package uk.co.drameren.towertrailmc.data.mileage

/**
 * Times are epoch milliseconds; decidedAtEpochMillis may be null, and kind, decision and
 * assessment are plain unchecked strings.
 */
data class ActivityReviewCandidateEntity(
    val reviewCandidateId: String,
    val mileageReportId: String,
    val candidateIdentity: String,
    val sourceSmartJourneyId: String?,
    val sourceFingerprint: String?,
    val kind: String,
    val decision: String,
    val changeReason: String,
    val detectedAtEpochMillis: Long,
    val decidedAtEpochMillis: Long?,
    val lastSeenCheckpointId: String,
    val isCurrent: Boolean,
    val activityGenerationId: String?,
    val candidateSetFingerprint: String?,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long,
    val startLocationName: String?,
    val finalLocationName: String?,
    val assessment: String,
    val assessmentReason: String,
)
