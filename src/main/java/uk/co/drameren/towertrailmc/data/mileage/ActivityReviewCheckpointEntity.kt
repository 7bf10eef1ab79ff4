/*
 * Holds one review check against a mileage report: the time window checked, optional ruleset and
 * snapshot identifiers, the included, ignored and manual counts, and the result.
 */
package uk.co.drameren.towertrailmc.data.mileage

/**
 * Data-class equality covers every field, so checkpoints differing only in timestamps are unequal.
 */
data class ActivityReviewCheckpointEntity(
    val checkpointId: String,
    val mileageReportId: String,
    val checkedAtEpochMillis: Long,
    val windowStartEpochMillis: Long,
    val windowEndEpochMillis: Long,
    val candidateSetFingerprint: String?,
    val activityGenerationId: String?,
    val activityPublishedAtEpochMillis: Long?,
    val rulesetId: String?,
    val rulesetVersion: Int?,
    val configSnapshotHash: String?,
    val matchingSnapshotFingerprint: String?,
    val activePackageSnapshot: String?,
    val personalDatasetSnapshot: String?,
    val includedCount: Int,
    val ignoredCount: Int,
    val manualCount: Int,
    val result: String,
    val successful: Boolean,
    val unresolvedEvidence: Boolean
)
