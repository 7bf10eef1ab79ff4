/*
 * Holds one activity flagged for review against a mileage report, with its kind and decision, time
 * span, start and end location names, assessment text, and the ids of linked historical snapshots.
 */
package uk.co.drameren.towertrailmc.domain.mileage

/**
 * As a data class with only val fields, it compares by every field and offers copy(), so changing
 * a decision means making a new instance.
 */
data class ActivityReviewCandidate(
    val reviewCandidateId: String,
    val mileageReportId: String,
    val sourceSmartJourneyId: String?,
    val sourceFingerprint: String?,
    val kind: ActivityReviewCandidateKind,
    val decision: ActivityReviewDecision,
    val changeReason: String,
    val detectedAtEpochMillis: Long,
    val decidedAtEpochMillis: Long?,
    val isCurrent: Boolean,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long,
    val startLocationName: String?,
    val finalLocationName: String?,
    val assessment: String,
    val assessmentReason: String,
    val historicalSnapshotIds: List<String>,
)
