/*
 * Writes one link between a review candidate and a historical copied journey into
 * activity_review_candidate_overlaps. Under INSERT OR IGNORE, a row clashing with a key or unique
 * constraint is skipped without error and the stored row stays unchanged.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityReviewCandidateOverlapInsertAdapter : EntityInsertAdapter<ActivityReviewCandidateOverlapEntity>() {
  protected override fun createQuery(): String = "INSERT OR IGNORE INTO `activity_review_candidate_overlaps` (`reviewCandidateId`,`historicalCopiedJourneyId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityReviewCandidateOverlapEntity) {
    statement.bindText(1, entity.reviewCandidateId)
    statement.bindText(2, entity.historicalCopiedJourneyId)
  }
}
