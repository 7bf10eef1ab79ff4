/*
 * Rewrites every column of the one mileage_reports row whose mileageReportId matches the entity.
 * Room prepares createQuery's SQL and calls bind for each entity.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class MileageReportEntityUpdateAdapter :
    EntityDeleteOrUpdateAdapter<MileageReportEntity>() {
  /**
   * mileageReportId appears in both SET and WHERE and both get the same value, so the key is
   * written back unchanged. OR ABORT makes a constraint violation fail the statement with an
   * error.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `mileage_reports` SET `mileageReportId` = ?,`vehicleId` = ?,`accountingDate` = ?,`previousReadingId` = ?,`closingReadingId` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`journeyReviewedAtEpochMillis` = ?,`note` = ? WHERE `mileageReportId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MileageReportEntity) {
    statement.bindText(1, entity.mileageReportId)
    statement.bindText(2, entity.vehicleId)
    statement.bindText(3, entity.accountingDate)
    statement.bindText(4, entity.previousReadingId)
    statement.bindText(5, entity.closingReadingId)
    statement.bindLong(6, entity.createdAtEpochMillis)
    statement.bindLong(7, entity.updatedAtEpochMillis)
    // A report not yet reviewed keeps NULL here rather than a zero time.
    val _tmpJourneyReviewedAtEpochMillis: Long? = entity.journeyReviewedAtEpochMillis
    if (_tmpJourneyReviewedAtEpochMillis == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpJourneyReviewedAtEpochMillis)
    }
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpNote)
    }
    // Position 10 is the WHERE key; an id that matches no row changes nothing.
    statement.bindText(10, entity.mileageReportId)
  }
}
