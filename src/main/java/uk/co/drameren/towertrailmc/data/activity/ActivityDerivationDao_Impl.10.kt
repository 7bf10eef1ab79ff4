package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun membersForRunWindow(
    runId: String,
    start: Long,
    end: Long,
  ): List<PublishedJourneyMember> {
    val _sql: String =
        """
        |
        |        SELECT entry.*, member.smartJourneyId AS parentJourneyId, member.derivedEntryId AS memberEntryId, member.sequenceIndex
        |        FROM smart_journeys journey
        |        JOIN smart_journey_membership member
        |          ON member.runId = journey.runId AND member.smartJourneyId = journey.smartJourneyId
        |        LEFT JOIN travel_stop_entries entry
        |          ON entry.runId = member.runId AND entry.derivedEntryId = member.derivedEntryId
        |        WHERE journey.runId = ? AND journey.startTimeEpochMillis >= ? AND journey.startTimeEpochMillis < ?
        |        ORDER BY member.smartJourneyId, member.sequenceIndex
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, runId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
        val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
        val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
        val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLongitude")
        val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "startGpsAccuracyMeters")
        val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsFixTimeEpochMillis")
        val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsCapturedTimeEpochMillis")
        val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
        val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "startPrimaryLocationKey")
        val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "startLocationProvenance")
        val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
        val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
        val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "endGpsAccuracyMeters")
        val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsFixTimeEpochMillis")
        val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsCapturedTimeEpochMillis")
        val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
        val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "endPrimaryLocationKey")
        val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "endLocationProvenance")
        val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt, "derivationVersion")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        val _columnIndexOfParentJourneyId: Int = getColumnIndexOrThrow(_stmt, "parentJourneyId")
        val _columnIndexOfMemberEntryId: Int = getColumnIndexOrThrow(_stmt, "memberEntryId")
        val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
        val _result: MutableList<PublishedJourneyMember> = mutableListOf()
        while (_stmt.step()) {
          val _item: PublishedJourneyMember
          val _tmpParentJourneyId: String
          _tmpParentJourneyId = _stmt.getText(_columnIndexOfParentJourneyId)
          val _tmpMemberEntryId: String
          _tmpMemberEntryId = _stmt.getText(_columnIndexOfMemberEntryId)
          val _tmpSequenceIndex: Int
          _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
          val _tmpEntry: TravelStopEntryEntity?
          if (_stmt.isNull(_columnIndexOfRunId)
              && _stmt.isNull(_columnIndexOfDerivedEntryId)
              && _stmt.isNull(_columnIndexOfEntryType)
              && _stmt.isNull(_columnIndexOfStatus)
              && _stmt.isNull(_columnIndexOfStartEventId)
              && _stmt.isNull(_columnIndexOfEndEventId)
              && _stmt.isNull(_columnIndexOfSourceEventIds)
              && _stmt.isNull(_columnIndexOfStartTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfDurationMillis)
              && _stmt.isNull(_columnIndexOfDiagnosticNote)
              && _stmt.isNull(_columnIndexOfStartGpsLatitude)
              && _stmt.isNull(_columnIndexOfStartGpsLongitude)
              && _stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)
              && _stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfStartGpsQuality)
              && _stmt.isNull(_columnIndexOfStartPrimaryLocationKey)
              && _stmt.isNull(_columnIndexOfStartLocationProvenance)
              && _stmt.isNull(_columnIndexOfEndGpsLatitude)
              && _stmt.isNull(_columnIndexOfEndGpsLongitude)
              && _stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)
              && _stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndGpsQuality)
              && _stmt.isNull(_columnIndexOfEndPrimaryLocationKey)
              && _stmt.isNull(_columnIndexOfEndLocationProvenance)
              && _stmt.isNull(_columnIndexOfDerivationVersion)
              && _stmt.isNull(_columnIndexOfDerivedAtEpochMillis)) {
            _tmpEntry = null
          } else {
            val _tmpRunId: String
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
            val _tmpDerivedEntryId: String
            _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
            val _tmpEntryType: String
            _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpStartEventId: String?
            if (_stmt.isNull(_columnIndexOfStartEventId)) {
              _tmpStartEventId = null
            } else {
              _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
            }
            val _tmpEndEventId: String?
            if (_stmt.isNull(_columnIndexOfEndEventId)) {
              _tmpEndEventId = null
            } else {
              _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
            }
            val _tmpSourceEventIds: String
            _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
            val _tmpStartTimeEpochMillis: Long
            _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
            val _tmpEndTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
              _tmpEndTimeEpochMillis = null
            } else {
              _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
            }
            val _tmpDurationMillis: Long?
            if (_stmt.isNull(_columnIndexOfDurationMillis)) {
              _tmpDurationMillis = null
            } else {
              _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
            }
            val _tmpDiagnosticNote: String?
            if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
              _tmpDiagnosticNote = null
            } else {
              _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
            }
            val _tmpStartGpsLatitude: Double?
            if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
              _tmpStartGpsLatitude = null
            } else {
              _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
            }
            val _tmpStartGpsLongitude: Double?
            if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
              _tmpStartGpsLongitude = null
            } else {
              _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
            }
            val _tmpStartGpsAccuracyMeters: Float?
            if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
              _tmpStartGpsAccuracyMeters = null
            } else {
              _tmpStartGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
            }
            val _tmpStartGpsFixTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
              _tmpStartGpsFixTimeEpochMillis = null
            } else {
              _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
            }
            val _tmpStartGpsCapturedTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
              _tmpStartGpsCapturedTimeEpochMillis = null
            } else {
              _tmpStartGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
            }
            val _tmpStartGpsQuality: String
            _tmpStartGpsQuality = _stmt.getText(_columnIndexOfStartGpsQuality)
            val _tmpStartPrimaryLocationKey: String?
            if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
              _tmpStartPrimaryLocationKey = null
            } else {
              _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
            }
            val _tmpStartLocationProvenance: String
            _tmpStartLocationProvenance = _stmt.getText(_columnIndexOfStartLocationProvenance)
            val _tmpEndGpsLatitude: Double?
            if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
              _tmpEndGpsLatitude = null
            } else {
              _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
            }
            val _tmpEndGpsLongitude: Double?
            if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
              _tmpEndGpsLongitude = null
            } else {
              _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
            }
            val _tmpEndGpsAccuracyMeters: Float?
            if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
              _tmpEndGpsAccuracyMeters = null
            } else {
              _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
            }
            val _tmpEndGpsFixTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
              _tmpEndGpsFixTimeEpochMillis = null
            } else {
              _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
            }
            val _tmpEndGpsCapturedTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
              _tmpEndGpsCapturedTimeEpochMillis = null
            } else {
              _tmpEndGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
            }
            val _tmpEndGpsQuality: String
            _tmpEndGpsQuality = _stmt.getText(_columnIndexOfEndGpsQuality)
            val _tmpEndPrimaryLocationKey: String?
            if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
              _tmpEndPrimaryLocationKey = null
            } else {
              _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
            }
            val _tmpEndLocationProvenance: String
            _tmpEndLocationProvenance = _stmt.getText(_columnIndexOfEndLocationProvenance)
            val _tmpDerivationVersion: Int
            _tmpDerivationVersion = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
            val _tmpDerivedAtEpochMillis: Long
            _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
            _tmpEntry =
                TravelStopEntryEntity(runId = _tmpRunId,derivedEntryId = _tmpDerivedEntryId,entryType = _tmpEntryType,status = _tmpStatus,startEventId = _tmpStartEventId,endEventId = _tmpEndEventId,sourceEventIds = _tmpSourceEventIds,startTimeEpochMillis = _tmpStartTimeEpochMillis,endTimeEpochMillis = _tmpEndTimeEpochMillis,durationMillis = _tmpDurationMillis,diagnosticNote = _tmpDiagnosticNote,startGpsLatitude = _tmpStartGpsLatitude,startGpsLongitude = _tmpStartGpsLongitude,startGpsAccuracyMeters = _tmpStartGpsAccuracyMeters,startGpsFixTimeEpochMillis = _tmpStartGpsFixTimeEpochMillis,startGpsCapturedTimeEpochMillis = _tmpStartGpsCapturedTimeEpochMillis,startGpsQuality = _tmpStartGpsQuality,startPrimaryLocationKey = _tmpStartPrimaryLocationKey,startLocationProvenance = _tmpStartLocationProvenance,endGpsLatitude = _tmpEndGpsLatitude,endGpsLongitude = _tmpEndGpsLongitude,endGpsAccuracyMeters = _tmpEndGpsAccuracyMeters,endGpsFixTimeEpochMillis = _tmpEndGpsFixTimeEpochMillis,endGpsCapturedTimeEpochMillis = _tmpEndGpsCapturedTimeEpochMillis,endGpsQuality = _tmpEndGpsQuality,endPrimaryLocationKey = _tmpEndPrimaryLocationKey,endLocationProvenance = _tmpEndLocationProvenance,derivationVersion = _tmpDerivationVersion,derivedAtEpochMillis = _tmpDerivedAtEpochMillis)
          }
          _item =
              PublishedJourneyMember(entry = _tmpEntry,parentJourneyId = _tmpParentJourneyId,memberEntryId = _tmpMemberEntryId,sequenceIndex = _tmpSequenceIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeStaleness(): Flow<Boolean> {
    val _sql: String =
        """
        |
        |        SELECT COALESCE((
        |            SELECT isStale FROM derivation_runs WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
        |            ORDER BY publishedAtEpochMillis DESC, runId DESC LIMIT 1
        |        ), 0)
        |    
        """.trimMargin()
    return createFlow(__db, false, arrayOf("derivation_runs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun latestCompleteRun(): DerivationRunEntity? {
    val _sql: String =
        """
        |
        |        SELECT * FROM derivation_runs
        |        WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
        |        ORDER BY publishedAtEpochMillis DESC, runId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      latestCompleteRunLambda(_sql, _connection)
    }
  }
}
