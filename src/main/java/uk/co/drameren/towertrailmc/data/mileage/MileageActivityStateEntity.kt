/*
 * Holds the copy and comparison state of one mileage report as immutable values, with statuses as
 * unchecked strings and times as epoch milliseconds.
 */
package uk.co.drameren.towertrailmc.data.mileage

/**
 * Equality compares every field, so states differing only in updatedAtEpochMillis are unequal;
 * since all fields are val, a change needs a new instance via copy.
 */
data class MileageActivityStateEntity(
    val mileageReportId: String,
    val copyStatus: String,
    val statusMessage: String?,
    val activityRunId: String?,
    val activityPublishedAtEpochMillis: Long?,
    val candidateSetFingerprint: String?,
    val candidateCount: Int?,
    val includedCountAtReview: Int?,
    val ignoredCountAtReview: Int?,
    val manualCountAtReview: Int?,
    val attemptCount: Int,
    val lastAttemptAtEpochMillis: Long?,
    val reviewedAtEpochMillis: Long?,
    val updatedAtEpochMillis: Long,
    val comparisonStatus: String,
    val comparisonMessage: String?,
    val comparisonCheckedAtEpochMillis: Long?,
    val hasNewActivity: Boolean,
    val hasRevisedActivity: Boolean,
    val unresolvedEvidenceCount: Int,
    val latestCheckpointId: String?
)
