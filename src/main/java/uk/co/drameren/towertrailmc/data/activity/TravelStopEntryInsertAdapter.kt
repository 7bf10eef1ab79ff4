/*
 * Stores one derived entry in travel_stop_entries. createQuery lists 29 columns, and bind fills
 * placeholders 1 to 29 in that order from the entity. Start and end are bound as two parallel
 * blocks at 12 to 19 and 20 to 27. Each block holds GPS latitude, longitude, accuracy, fix time
 * and capture time, followed by quality, primary location key and provenance. Every nullable field
 * becomes SQL NULL when missing. So an entry is still stored without an end event, an end time, a
 * duration or a GPS fix.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class TravelStopEntryInsertAdapter : EntityInsertAdapter<TravelStopEntryEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `travel_stop_entries` (`runId`,`derivedEntryId`,`entryType`,`status`,`startEventId`,`endEventId`,`sourceEventIds`,`startTimeEpochMillis`,`endTimeEpochMillis`,`durationMillis`,`diagnosticNote`,`startGpsLatitude`,`startGpsLongitude`,`startGpsAccuracyMeters`,`startGpsFixTimeEpochMillis`,`startGpsCapturedTimeEpochMillis`,`startGpsQuality`,`startPrimaryLocationKey`,`startLocationProvenance`,`endGpsLatitude`,`endGpsLongitude`,`endGpsAccuracyMeters`,`endGpsFixTimeEpochMillis`,`endGpsCapturedTimeEpochMillis`,`endGpsQuality`,`endPrimaryLocationKey`,`endLocationProvenance`,`derivationVersion`,`derivedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TravelStopEntryEntity) {
    statement.bindText(1, entity.runId)
    statement.bindText(2, entity.derivedEntryId)
    statement.bindText(3, entity.entryType)
    statement.bindText(4, entity.status)
    val _tmpStartEventId: String? = entity.startEventId
    if (_tmpStartEventId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpStartEventId)
    }
    val _tmpEndEventId: String? = entity.endEventId
    if (_tmpEndEventId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpEndEventId)
    }
    // sourceEventIds is required text, unlike startEventId and endEventId, which may be NULL.
    statement.bindText(7, entity.sourceEventIds)
    statement.bindLong(8, entity.startTimeEpochMillis)
    val _tmpEndTimeEpochMillis: Long? = entity.endTimeEpochMillis
    if (_tmpEndTimeEpochMillis == null) {
      statement.bindNull(9)
    } else {
      statement.bindLong(9, _tmpEndTimeEpochMillis)
    }
    // The end time and the duration are nullable independently, and binding does not compute one
    // from the other. For example, a start of 1000 and an end of 4000 are stored with whatever
    // duration the entity carries, not a derived 3000.
    val _tmpDurationMillis: Long? = entity.durationMillis
    if (_tmpDurationMillis == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpDurationMillis)
    }
    val _tmpDiagnosticNote: String? = entity.diagnosticNote
    if (_tmpDiagnosticNote == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpDiagnosticNote)
    }
    // Latitude and longitude are checked separately, so one can be NULL while the other holds a
    // value.
    val _tmpStartGpsLatitude: Double? = entity.startGpsLatitude
    if (_tmpStartGpsLatitude == null) {
      statement.bindNull(12)
    } else {
      statement.bindDouble(12, _tmpStartGpsLatitude)
    }
    val _tmpStartGpsLongitude: Double? = entity.startGpsLongitude
    if (_tmpStartGpsLongitude == null) {
      statement.bindNull(13)
    } else {
      statement.bindDouble(13, _tmpStartGpsLongitude)
    }
    val _tmpStartGpsAccuracyMeters: Float? = entity.startGpsAccuracyMeters
    if (_tmpStartGpsAccuracyMeters == null) {
      statement.bindNull(14)
    } else {
      // Accuracy is a Float widened to double for binding. 12.5f is stored exactly as 12.5, while
      // 4.7f is stored as about 4.6999998.
      statement.bindDouble(14, _tmpStartGpsAccuracyMeters.toDouble())
    }
    val _tmpStartGpsFixTimeEpochMillis: Long? = entity.startGpsFixTimeEpochMillis
    if (_tmpStartGpsFixTimeEpochMillis == null) {
      statement.bindNull(15)
    } else {
      statement.bindLong(15, _tmpStartGpsFixTimeEpochMillis)
    }
    val _tmpStartGpsCapturedTimeEpochMillis: Long? = entity.startGpsCapturedTimeEpochMillis
    if (_tmpStartGpsCapturedTimeEpochMillis == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpStartGpsCapturedTimeEpochMillis)
    }
    // startGpsQuality is non-null text, so it is set even when the start coordinates at 12 and 13
    // are NULL.
    statement.bindText(17, entity.startGpsQuality)
    val _tmpStartPrimaryLocationKey: String? = entity.startPrimaryLocationKey
    if (_tmpStartPrimaryLocationKey == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpStartPrimaryLocationKey)
    }
    // startLocationProvenance is always bound as text, while the primary location key just before
    // it may be NULL.
    statement.bindText(19, entity.startLocationProvenance)
    // The end block mirrors the start block field for field, eight indexes further on. Both blocks
    // must change in step if either side gains a column.
    val _tmpEndGpsLatitude: Double? = entity.endGpsLatitude
    if (_tmpEndGpsLatitude == null) {
      statement.bindNull(20)
    } else {
      statement.bindDouble(20, _tmpEndGpsLatitude)
    }
    val _tmpEndGpsLongitude: Double? = entity.endGpsLongitude
    if (_tmpEndGpsLongitude == null) {
      statement.bindNull(21)
    } else {
      statement.bindDouble(21, _tmpEndGpsLongitude)
    }
    val _tmpEndGpsAccuracyMeters: Float? = entity.endGpsAccuracyMeters
    if (_tmpEndGpsAccuracyMeters == null) {
      statement.bindNull(22)
    } else {
      // The end accuracy is widened from Float to double in the same way as the start accuracy.
      statement.bindDouble(22, _tmpEndGpsAccuracyMeters.toDouble())
    }
    val _tmpEndGpsFixTimeEpochMillis: Long? = entity.endGpsFixTimeEpochMillis
    if (_tmpEndGpsFixTimeEpochMillis == null) {
      statement.bindNull(23)
    } else {
      statement.bindLong(23, _tmpEndGpsFixTimeEpochMillis)
    }
    val _tmpEndGpsCapturedTimeEpochMillis: Long? = entity.endGpsCapturedTimeEpochMillis
    if (_tmpEndGpsCapturedTimeEpochMillis == null) {
      statement.bindNull(24)
    } else {
      statement.bindLong(24, _tmpEndGpsCapturedTimeEpochMillis)
    }
    // endGpsQuality, like its start counterpart, is never NULL.
    statement.bindText(25, entity.endGpsQuality)
    val _tmpEndPrimaryLocationKey: String? = entity.endPrimaryLocationKey
    if (_tmpEndPrimaryLocationKey == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpEndPrimaryLocationKey)
    }
    // endLocationProvenance is required text that closes the end block at index 27.
    statement.bindText(27, entity.endLocationProvenance)
    // derivationVersion is an Int widened to Long.
    statement.bindLong(28, entity.derivationVersion.toLong())
    // derivedAtEpochMillis fills the last of the 29 placeholders.
    statement.bindLong(29, entity.derivedAtEpochMillis)
  }
}
