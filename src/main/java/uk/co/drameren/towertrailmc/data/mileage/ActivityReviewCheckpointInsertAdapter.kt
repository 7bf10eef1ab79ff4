/*
 * Turns one ActivityReviewCheckpointEntity into a row of activity_review_checkpoints, with
 * createQuery and bind sharing one twenty-column order. The verb is INSERT OR ABORT, so a clash
 * with an existing key or unique constraint does not replace the stored row. Instead the statement
 * fails with a constraint error and leaves that row untouched, while earlier changes in the same
 * transaction are kept unless the caller rolls back.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityReviewCheckpointInsertAdapter : EntityInsertAdapter<ActivityReviewCheckpointEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `activity_review_checkpoints` (`checkpointId`,`mileageReportId`,`checkedAtEpochMillis`,`windowStartEpochMillis`,`windowEndEpochMillis`,`candidateSetFingerprint`,`activityGenerationId`,`activityPublishedAtEpochMillis`,`rulesetId`,`rulesetVersion`,`configSnapshotHash`,`matchingSnapshotFingerprint`,`activePackageSnapshot`,`personalDatasetSnapshot`,`includedCount`,`ignoredCount`,`manualCount`,`result`,`successful`,`unresolvedEvidence`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityReviewCheckpointEntity) {
    statement.bindText(1, entity.checkpointId)
    statement.bindText(2, entity.mileageReportId)
    statement.bindLong(3, entity.checkedAtEpochMillis)
    statement.bindLong(4, entity.windowStartEpochMillis)
    statement.bindLong(5, entity.windowEndEpochMillis)
    // Columns 6 to 14, from candidateSetFingerprint through personalDatasetSnapshot, are all
    // nullable, and each is bound as SQL NULL when its property is null.
    val _tmpCandidateSetFingerprint: String? = entity.candidateSetFingerprint
    if (_tmpCandidateSetFingerprint == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCandidateSetFingerprint)
    }
    val _tmpActivityGenerationId: String? = entity.activityGenerationId
    if (_tmpActivityGenerationId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpActivityGenerationId)
    }
    val _tmpActivityPublishedAtEpochMillis: Long? = entity.activityPublishedAtEpochMillis
    if (_tmpActivityPublishedAtEpochMillis == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpActivityPublishedAtEpochMillis)
    }
    val _tmpRulesetId: String? = entity.rulesetId
    if (_tmpRulesetId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpRulesetId)
    }
    // rulesetVersion is an Int, widened to Long because integers are bound through bindLong. For
    // example, version 3 binds as 3L.
    val _tmpRulesetVersion: Int? = entity.rulesetVersion
    if (_tmpRulesetVersion == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpRulesetVersion.toLong())
    }
    val _tmpConfigSnapshotHash: String? = entity.configSnapshotHash
    if (_tmpConfigSnapshotHash == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpConfigSnapshotHash)
    }
    val _tmpMatchingSnapshotFingerprint: String? = entity.matchingSnapshotFingerprint
    if (_tmpMatchingSnapshotFingerprint == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpMatchingSnapshotFingerprint)
    }
    val _tmpActivePackageSnapshot: String? = entity.activePackageSnapshot
    if (_tmpActivePackageSnapshot == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpActivePackageSnapshot)
    }
    val _tmpPersonalDatasetSnapshot: String? = entity.personalDatasetSnapshot
    if (_tmpPersonalDatasetSnapshot == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpPersonalDatasetSnapshot)
    }
    // The three counts are required and bound as integers even when zero, so a checkpoint with
    // nothing included still stores 0 rather than NULL.
    statement.bindLong(15, entity.includedCount.toLong())
    statement.bindLong(16, entity.ignoredCount.toLong())
    statement.bindLong(17, entity.manualCount.toLong())
    statement.bindText(18, entity.result)
    // successful and unresolvedEvidence are stored as integers, true as 1 and false as 0, the same
    // way isCurrent is stored for candidates.
    val _tmp: Int = if (entity.successful) 1 else 0
    statement.bindLong(19, _tmp.toLong())
    val _tmp_1: Int = if (entity.unresolvedEvidence) 1 else 0
    statement.bindLong(20, _tmp_1.toLong())
  }
}
