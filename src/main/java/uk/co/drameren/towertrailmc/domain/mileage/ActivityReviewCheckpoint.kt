/*
 * Holds one recorded check of a mileage report, with its result text, success flag and
 * unresolved-evidence flag; the fingerprint and generation id may be null.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class ActivityReviewCheckpoint(
    val checkpointId: String,
    val mileageReportId: String,
    val checkedAtEpochMillis: Long,
    val candidateSetFingerprint: String?,
    val activityGenerationId: String?,
    val result: String,
    val successful: Boolean,
    val unresolvedEvidence: Boolean,
)
