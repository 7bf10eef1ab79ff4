/*
 * Turns one ActivityReviewCandidateEntity into a row of activity_review_candidates for Room's
 * EntityInsertAdapter. createQuery supplies the statement with twenty positional placeholders, and
 * bind fills each one from the entity in the same order as the column list. Because the verb is
 * INSERT OR REPLACE, a row that clashes with an existing one on a primary key or unique constraint
 * deletes the stored row and writes this one in its place.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityReviewCandidateInsertAdapter : EntityInsertAdapter<ActivityReviewCandidateEntity>() {
  /**
   * Placeholder n takes the nth listed column, so bind's indexes 1 to 20 must follow this list
   * exactly. Adding or reordering a column means changing both places.
   */
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `activity_review_candidates` (`reviewCandidateId`,`mileageReportId`,`candidateIdentity`,`sourceSmartJourneyId`,`sourceFingerprint`,`kind`,`decision`,`changeReason`,`detectedAtEpochMillis`,`decidedAtEpochMillis`,`lastSeenCheckpointId`,`isCurrent`,`activityGenerationId`,`candidateSetFingerprint`,`startTimeEpochMillis`,`endTimeEpochMillis`,`startLocationName`,`finalLocationName`,`assessment`,`assessmentReason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityReviewCandidateEntity) {
    statement.bindText(1, entity.reviewCandidateId)
    statement.bindText(2, entity.mileageReportId)
    statement.bindText(3, entity.candidateIdentity)
    // Nullable properties go in as SQL NULL rather than text. Non-null ones such as kind and
    // decision are bound directly.
    val _tmpSourceSmartJourneyId: String? = entity.sourceSmartJourneyId
    if (_tmpSourceSmartJourneyId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpSourceSmartJourneyId)
    }
    val _tmpSourceFingerprint: String? = entity.sourceFingerprint
    if (_tmpSourceFingerprint == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpSourceFingerprint)
    }
    statement.bindText(6, entity.kind)
    statement.bindText(7, entity.decision)
    statement.bindText(8, entity.changeReason)
    // Epoch-millisecond times are bound as 64-bit integers, so a value such as 1700000000000 fits
    // without truncation.
    statement.bindLong(9, entity.detectedAtEpochMillis)
    val _tmpDecidedAtEpochMillis: Long? = entity.decidedAtEpochMillis
    if (_tmpDecidedAtEpochMillis == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpDecidedAtEpochMillis)
    }
    statement.bindText(11, entity.lastSeenCheckpointId)
    // SQLite has no boolean type, so isCurrent is stored as an integer: true binds 1 and false
    // binds 0.
    val _tmp: Int = if (entity.isCurrent) 1 else 0
    statement.bindLong(12, _tmp.toLong())
    val _tmpActivityGenerationId: String? = entity.activityGenerationId
    if (_tmpActivityGenerationId == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpActivityGenerationId)
    }
    val _tmpCandidateSetFingerprint: String? = entity.candidateSetFingerprint
    if (_tmpCandidateSetFingerprint == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpCandidateSetFingerprint)
    }
    statement.bindLong(15, entity.startTimeEpochMillis)
    statement.bindLong(16, entity.endTimeEpochMillis)
    val _tmpStartLocationName: String? = entity.startLocationName
    if (_tmpStartLocationName == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpStartLocationName)
    }
    val _tmpFinalLocationName: String? = entity.finalLocationName
    if (_tmpFinalLocationName == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpFinalLocationName)
    }
    statement.bindText(19, entity.assessment)
    statement.bindText(20, entity.assessmentReason)
  }
}
