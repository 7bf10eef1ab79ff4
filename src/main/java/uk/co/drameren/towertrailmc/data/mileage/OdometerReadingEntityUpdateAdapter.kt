/*
 * Overwrites all columns of the odometer_readings row whose readingId matches the entity, filling
 * nine placeholders after Room prepares createQuery's SQL.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class OdometerReadingEntityUpdateAdapter :
    EntityDeleteOrUpdateAdapter<OdometerReadingEntity>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `odometer_readings` SET `readingId` = ?,`vehicleId` = ?,`accountingDate` = ?,`odometerMiles` = ?,`readingKind` = ?,`recordedAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`note` = ? WHERE `readingId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: OdometerReadingEntity) {
    statement.bindText(1, entity.readingId)
    statement.bindText(2, entity.vehicleId)
    statement.bindText(3, entity.accountingDate)
    // The mileage is stored as a Long exactly as given; this code does not compare it with earlier
    // readings.
    statement.bindLong(4, entity.odometerMiles)
    statement.bindText(5, entity.readingKind)
    statement.bindLong(6, entity.recordedAtEpochMillis)
    statement.bindLong(7, entity.updatedAtEpochMillis)
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpNote)
    }
    // readingId is bound again for WHERE, so SET rewrites the key with its own value.
    statement.bindText(9, entity.readingId)
  }
}
