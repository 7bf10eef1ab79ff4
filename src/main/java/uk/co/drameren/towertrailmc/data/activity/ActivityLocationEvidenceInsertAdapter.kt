/*
 * Writes one ActivityLocationEvidenceEntity as a row of activity_location_evidence. createQuery
 * supplies a ten-placeholder insert, and bind fills those placeholders from the entity in the same
 * order as the column list. Missing coordinates, accuracy and times are bound as SQL NULL, so a
 * reader can tell an absent fix from a zero value.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityLocationEvidenceInsertAdapter : EntityInsertAdapter<ActivityLocationEvidenceEntity>() {
  /**
   * OR ABORT makes a constraint conflict fail this statement with an error instead of overwriting
   * an existing row.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `activity_location_evidence` (`evidenceId`,`eventId`,`tagType`,`status`,`latitude`,`longitude`,`accuracyMeters`,`fixTimeEpochMillis`,`capturedTimeEpochMillis`,`attemptedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityLocationEvidenceEntity) {
    statement.bindText(1, entity.evidenceId)
    statement.bindText(2, entity.eventId)
    statement.bindText(3, entity.tagType)
    statement.bindText(4, entity.status)
    val _tmpLatitude: Double? = entity.latitude
    if (_tmpLatitude == null) {
      statement.bindNull(5)
    } else {
      statement.bindDouble(5, _tmpLatitude)
    }
    val _tmpLongitude: Double? = entity.longitude
    if (_tmpLongitude == null) {
      statement.bindNull(6)
    } else {
      statement.bindDouble(6, _tmpLongitude)
    }
    val _tmpAccuracyMeters: Float? = entity.accuracyMeters
    if (_tmpAccuracyMeters == null) {
      statement.bindNull(7)
    } else {
      // The statement has no float binding, so the Float is widened to a double. The stored value
      // is the float's exact binary value, so 4.7f is stored as about 4.6999998.
      statement.bindDouble(7, _tmpAccuracyMeters.toDouble())
    }
    val _tmpFixTimeEpochMillis: Long? = entity.fixTimeEpochMillis
    if (_tmpFixTimeEpochMillis == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpFixTimeEpochMillis)
    }
    val _tmpCapturedTimeEpochMillis: Long? = entity.capturedTimeEpochMillis
    if (_tmpCapturedTimeEpochMillis == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpCapturedTimeEpochMillis)
    }
    statement.bindLong(10, entity.attemptedAtEpochMillis)
  }
}
