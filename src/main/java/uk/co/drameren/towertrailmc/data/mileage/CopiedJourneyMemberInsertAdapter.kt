/*
 * Turns one CopiedJourneyMemberEntity into a row of copied_journey_members, a twenty-eight-column
 * table. bind walks the columns in the order createQuery lists them. Identity and ordering fields
 * come first, then event references and times. After those come a start block and an end block,
 * each holding a GPS fix, its quality, a location key and provenance, and derivationVersion comes
 * last. INSERT OR ABORT makes a clash with a key or unique constraint fail the statement instead
 * of overwriting the stored row.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class CopiedJourneyMemberInsertAdapter : EntityInsertAdapter<CopiedJourneyMemberEntity>() {
  /**
   * There are twenty-eight placeholders, one per listed column, and bind's indexes 1 to 28 depend
   * on this exact order.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `copied_journey_members` (`copiedJourneyId`,`derivedEntryId`,`entryType`,`sequenceIndex`,`status`,`startEventId`,`endEventId`,`sourceEventIds`,`startTimeEpochMillis`,`endTimeEpochMillis`,`diagnosticNote`,`startGpsLatitude`,`startGpsLongitude`,`startGpsAccuracyMeters`,`startGpsFixTimeEpochMillis`,`startGpsCapturedTimeEpochMillis`,`startGpsQuality`,`startPrimaryLocationKey`,`startLocationProvenance`,`endGpsLatitude`,`endGpsLongitude`,`endGpsAccuracyMeters`,`endGpsFixTimeEpochMillis`,`endGpsCapturedTimeEpochMillis`,`endGpsQuality`,`endPrimaryLocationKey`,`endLocationProvenance`,`derivationVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: CopiedJourneyMemberEntity) {
    statement.bindText(1, entity.copiedJourneyId)
    statement.bindText(2, entity.derivedEntryId)
    statement.bindText(3, entity.entryType)
    // sequenceIndex is an Int widened to Long for bindLong. The value is unchanged, so index 2
    // binds as 2.
    statement.bindLong(4, entity.sequenceIndex.toLong())
    statement.bindText(5, entity.status)
    val _tmpStartEventId: String? = entity.startEventId
    if (_tmpStartEventId == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpStartEventId)
    }
    val _tmpEndEventId: String? = entity.endEventId
    if (_tmpEndEventId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpEndEventId)
    }
    // sourceEventIds is a single non-null text value, while the separate start and end event ids
    // above may be NULL.
    statement.bindText(8, entity.sourceEventIds)
    statement.bindLong(9, entity.startTimeEpochMillis)
    val _tmpEndTimeEpochMillis: Long? = entity.endTimeEpochMillis
    if (_tmpEndTimeEpochMillis == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpEndTimeEpochMillis)
    }
    val _tmpDiagnosticNote: String? = entity.diagnosticNote
    if (_tmpDiagnosticNote == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpDiagnosticNote)
    }
    // Coordinates are bound as REAL. Latitude and longitude are checked separately, so one can be
    // NULL while the other is set.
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
    // Accuracy is a Float widened to Double. The widening is exact but exposes float rounding, so
    // 4.7f is stored as about 4.699999809.
    val _tmpStartGpsAccuracyMeters: Float? = entity.startGpsAccuracyMeters
    if (_tmpStartGpsAccuracyMeters == null) {
      statement.bindNull(14)
    } else {
      statement.bindDouble(14, _tmpStartGpsAccuracyMeters.toDouble())
    }
    // Fix time and captured time are two separate nullable epoch-millisecond columns, each bound
    // as a 64-bit integer or NULL.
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
    // Quality and provenance are required text, so they are bound even when every coordinate in
    // the block is NULL.
    statement.bindText(17, entity.startGpsQuality)
    val _tmpStartPrimaryLocationKey: String? = entity.startPrimaryLocationKey
    if (_tmpStartPrimaryLocationKey == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpStartPrimaryLocationKey)
    }
    statement.bindText(19, entity.startLocationProvenance)
    // The end block repeats the start block's eight-column pattern at indexes 20 to 27, with the
    // same nullability for each field.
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
    statement.bindText(25, entity.endGpsQuality)
    val _tmpEndPrimaryLocationKey: String? = entity.endPrimaryLocationKey
    if (_tmpEndPrimaryLocationKey == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpEndPrimaryLocationKey)
    }
    statement.bindText(27, entity.endLocationProvenance)
    // derivationVersion is the only column after the end block. It is a required Int, widened to
    // Long like sequenceIndex.
    statement.bindLong(28, entity.derivationVersion.toLong())
  }
}
