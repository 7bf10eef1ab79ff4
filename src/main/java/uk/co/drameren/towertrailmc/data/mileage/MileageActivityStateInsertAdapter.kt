/*
 * Saves a MileageActivityStateEntity into mileage_activity_states as a single row of 21 columns.
 * Room uses the SQL from createQuery and calls bind once per entity, filling the placeholders in
 * the column order listed there. INSERT OR REPLACE makes the same call serve for a first save and
 * for later changes. A row that clashes on a primary-key or unique constraint is deleted, and the
 * new one is inserted in its place.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MileageActivityStateInsertAdapter :
    EntityInsertAdapter<MileageActivityStateEntity>() {
    /**
     * Because REPLACE deletes the clashing row, the listed columns take only the entity's values.
     * Nothing is merged from the old row, so a null property here clears what was stored before.
     */
    override fun createQuery(): String =
        "INSERT OR REPLACE INTO `mileage_activity_states` (`mileageReportId`,`copyStatus`,`statusMessage`,`activityRunId`,`activityPublishedAtEpochMillis`,`candidateSetFingerprint`,`candidateCount`,`includedCountAtReview`,`ignoredCountAtReview`,`manualCountAtReview`,`attemptCount`,`lastAttemptAtEpochMillis`,`reviewedAtEpochMillis`,`updatedAtEpochMillis`,`comparisonStatus`,`comparisonMessage`,`comparisonCheckedAtEpochMillis`,`hasNewActivity`,`hasRevisedActivity`,`unresolvedEvidenceCount`,`latestCheckpointId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: MileageActivityStateEntity) {
        statement.bindText(1, entity.mileageReportId)
        statement.bindText(2, entity.copyStatus)
        val _tmpStatusMessage: String? = entity.statusMessage
        if (_tmpStatusMessage == null) {
            statement.bindNull(3)
        } else {
            statement.bindText(3, _tmpStatusMessage)
        }
        // The run id, publish time and candidate fingerprint are optional, and each binds NULL
        // when absent.
        val _tmpActivityRunId: String? = entity.activityRunId
        if (_tmpActivityRunId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpActivityRunId)
        }
        val _tmpActivityPublishedAtEpochMillis: Long? = entity.activityPublishedAtEpochMillis
        if (_tmpActivityPublishedAtEpochMillis == null) {
            statement.bindNull(5)
        } else {
            statement.bindLong(5, _tmpActivityPublishedAtEpochMillis)
        }
        val _tmpCandidateSetFingerprint: String? = entity.candidateSetFingerprint
        if (_tmpCandidateSetFingerprint == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpCandidateSetFingerprint)
        }
        // The four counts are nullable and are converted with toLong() for bindLong. A null count
        // binds NULL, which stays distinct from a stored 0.
        val _tmpCandidateCount: Long? = entity.candidateCount?.toLong()
        if (_tmpCandidateCount == null) {
            statement.bindNull(7)
        } else {
            statement.bindLong(7, _tmpCandidateCount)
        }
        val _tmpIncludedCountAtReview: Long? = entity.includedCountAtReview?.toLong()
        if (_tmpIncludedCountAtReview == null) {
            statement.bindNull(8)
        } else {
            statement.bindLong(8, _tmpIncludedCountAtReview)
        }
        val _tmpIgnoredCountAtReview: Long? = entity.ignoredCountAtReview?.toLong()
        if (_tmpIgnoredCountAtReview == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpIgnoredCountAtReview)
        }
        val _tmpManualCountAtReview: Long? = entity.manualCountAtReview?.toLong()
        if (_tmpManualCountAtReview == null) {
            statement.bindNull(10)
        } else {
            statement.bindLong(10, _tmpManualCountAtReview)
        }
        // attemptCount is non-null, so it is always bound as a number, including 0.
        statement.bindLong(11, entity.attemptCount.toLong())
        val _tmpLastAttemptAtEpochMillis: Long? = entity.lastAttemptAtEpochMillis
        if (_tmpLastAttemptAtEpochMillis == null) {
            statement.bindNull(12)
        } else {
            statement.bindLong(12, _tmpLastAttemptAtEpochMillis)
        }
        val _tmpReviewedAtEpochMillis: Long? = entity.reviewedAtEpochMillis
        if (_tmpReviewedAtEpochMillis == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpReviewedAtEpochMillis)
        }
        statement.bindLong(14, entity.updatedAtEpochMillis)
        // comparisonStatus is required text, while the comparison message and check time may be
        // NULL.
        statement.bindText(15, entity.comparisonStatus)
        val _tmpComparisonMessage: String? = entity.comparisonMessage
        if (_tmpComparisonMessage == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpComparisonMessage)
        }
        val _tmpComparisonCheckedAtEpochMillis: Long? = entity.comparisonCheckedAtEpochMillis
        if (_tmpComparisonCheckedAtEpochMillis == null) {
            statement.bindNull(17)
        } else {
            statement.bindLong(17, _tmpComparisonCheckedAtEpochMillis)
        }
        // The two flags are stored as integers, 1 for true and 0 for false.
        val _tmp: Int = if (entity.hasNewActivity) 1 else 0
        statement.bindLong(18, _tmp.toLong())
        val _tmp_1: Int = if (entity.hasRevisedActivity) 1 else 0
        statement.bindLong(19, _tmp_1.toLong())
        // unresolvedEvidenceCount is non-null and is converted to Long in the same way as
        // attemptCount.
        statement.bindLong(20, entity.unresolvedEvidenceCount.toLong())
        // The last placeholder, 21, takes the optional latest checkpoint id. Bind positions must
        // stay in step with the column list in createQuery.
        val _tmpLatestCheckpointId: String? = entity.latestCheckpointId
        if (_tmpLatestCheckpointId == null) {
            statement.bindNull(21)
        } else {
            statement.bindText(21, _tmpLatestCheckpointId)
        }
    }
}
