/*
 * Holds an immutable snapshot of one mileage report's activity copy and comparison progress; it
 * has no behaviour beyond what a Kotlin data class generates.
 */
package uk.co.drameren.towertrailmc.domain.mileage

/**
 * The comparison and evidence fields default to NOT_CHECKED, null, false or zero, so a state built
 * without them reads as not yet compared.
 */
data class MileageActivityState(
    val mileageReportId: String,
    val copyStatus: ActivityCopyStatus,
    val statusMessage: String?,
    val activityRunId: String?,
    val activityPublishedAtEpochMillis: Long?,
    val candidateSetFingerprint: String?,
    val candidateCount: Int?,
    val attemptCount: Int,
    val lastAttemptAtEpochMillis: Long?,
    val reviewedAtEpochMillis: Long?,
    val comparisonStatus: ActivityComparisonStatus = ActivityComparisonStatus.NOT_CHECKED,
    val comparisonMessage: String? = null,
    val comparisonCheckedAtEpochMillis: Long? = null,
    val hasNewActivity: Boolean = false,
    val hasRevisedActivity: Boolean = false,
    val unresolvedEvidenceCount: Int = 0,
    val latestCheckpointId: String? = null
)
