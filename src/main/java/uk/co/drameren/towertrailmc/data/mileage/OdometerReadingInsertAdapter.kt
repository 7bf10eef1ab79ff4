/*
 * Inserts a new OdometerReadingEntity into odometer_readings, binding its eight properties to the
 * placeholders in the listed column order.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OdometerReadingInsertAdapter : EntityInsertAdapter<OdometerReadingEntity>() {
    /**
     * OR ABORT rejects a conflicting key rather than replacing the existing reading.
     */
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `odometer_readings` (`readingId`,`vehicleId`,`accountingDate`,`odometerMiles`,`readingKind`,`recordedAtEpochMillis`,`updatedAtEpochMillis`,`note`) VALUES (?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: OdometerReadingEntity) {
        statement.bindText(1, entity.readingId)
        statement.bindText(2, entity.vehicleId)
        statement.bindText(3, entity.accountingDate)
        // The odometer value binds as an integer, and only the note may be NULL.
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
    }
}
