/*
 * Writes an edited ActivityReviewCandidateEntity back over its existing row in
 * activity_review_candidates. Room takes the SQL from createQuery, then calls bind once per entity
 * to fill the 21 positional placeholders in order. The first 20 placeholders set every column, and
 * the last one repeats reviewCandidateId to select the row. Nullable properties become SQL NULL,
 * and the Boolean becomes 1 or 0.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityReviewCandidateUpdateAdapter :
    EntityDeleteOrUpdateAdapter<ActivityReviewCandidateEntity>() {
    /**
     * UPDATE OR ABORT stops this statement and undoes its changes on a constraint violation. The
     * key is set to the same value it is matched on, so the row keeps its identity. An entity
     * whose id matches no row changes nothing.
     */
    override fun createQuery(): String =
        "UPDATE OR ABORT `activity_review_candidates` SET `reviewCandidateId` = ?,`mileageReportId` = ?,`candidateIdentity` = ?,`sourceSmartJourneyId` = ?,`sourceFingerprint` = ?,`kind` = ?,`decision` = ?,`changeReason` = ?,`detectedAtEpochMillis` = ?,`decidedAtEpochMillis` = ?,`lastSeenCheckpointId` = ?,`isCurrent` = ?,`activityGenerationId` = ?,`candidateSetFingerprint` = ?,`startTimeEpochMillis` = ?,`endTimeEpochMillis` = ?,`startLocationName` = ?,`finalLocationName` = ?,`assessment` = ?,`assessmentReason` = ? WHERE `reviewCandidateId` = ?"

    override fun bind(statement: SQLiteStatement, entity: ActivityReviewCandidateEntity) {
        statement.bindText(1, entity.reviewCandidateId)
        statement.bindText(2, entity.mileageReportId)
        statement.bindText(3, entity.candidateIdentity)
        // Each nullable value is read into a local once, so the null check and the bind see the
        // same value. A null binds NULL rather than text.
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
        statement.bindLong(9, entity.detectedAtEpochMillis)
        val _tmpDecidedAtEpochMillis: Long? = entity.decidedAtEpochMillis
        if (_tmpDecidedAtEpochMillis == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, _tmpDecidedAtEpochMillis)
        }
        statement.bindText(11, entity.lastSeenCheckpointId)
        // isCurrent is stored as an integer, 1 for true and 0 for false, so queries on this column
        // must compare against those values.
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
        // Placeholder 21 is the WHERE key. The bind order must keep matching the column order in
        // createQuery, or values land in the wrong columns.
        statement.bindText(21, entity.reviewCandidateId)
    }
}
