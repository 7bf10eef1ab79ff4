/*
 * Inserts a new MileageReportEntity into mileage_reports, filling the nine placeholders in the
 * column order of createQuery from the entity's properties.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class MileageReportInsertAdapter : EntityInsertAdapter<MileageReportEntity>() {
    /**
     * INSERT OR ABORT fails on a primary-key or unique conflict instead of overwriting, so this
     * adapter never replaces an existing report.
     */
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `mileage_reports` (`mileageReportId`,`vehicleId`,`accountingDate`,`previousReadingId`,`closingReadingId`,`createdAtEpochMillis`,`updatedAtEpochMillis`,`journeyReviewedAtEpochMillis`,`note`) VALUES (?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: MileageReportEntity) {
        statement.bindText(1, entity.mileageReportId)
        statement.bindText(2, entity.vehicleId)
        statement.bindText(3, entity.accountingDate)
        // Both reading ids are required text.
        statement.bindText(4, entity.previousReadingId)
        statement.bindText(5, entity.closingReadingId)
        statement.bindLong(6, entity.createdAtEpochMillis)
        statement.bindLong(7, entity.updatedAtEpochMillis)
        // The journey review time and the note are nullable, and each binds NULL when it has no
        // value.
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
    }
}
