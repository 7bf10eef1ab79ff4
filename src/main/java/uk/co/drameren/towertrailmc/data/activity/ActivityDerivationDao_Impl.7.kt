package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Room implementation of ActivityDerivationDao. These queries read the derivation runs, the
// travel stop entries and the smart journeys, and map each row to its entity.
@Suppress(names = ["UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName", "RemoveRedundantQualifierName"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  /**
   * Every query in this class reaches the database through this reference, and it is assigned once
   * in init.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns every stored run with no status filter, so failed and stale runs are included, oldest
   * start first.
   */
  public override suspend fun derivationRuns(): List<DerivationRunEntity> {
    // Rows that share a start time are ordered by runId, so the list order is the same on every
    // call. Without the second key, SQLite may return ties in any order.
    val _sql: String = "SELECT * FROM derivation_runs ORDER BY startedAtEpochMillis, runId"
    // The second and third arguments ask Room for a read-only connection with no wrapping
    // transaction. This query must never write, and its rows are read outside any transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each column is looked up by name once, before the loop, because SELECT * leaves column
        // positions to the table layout. A renamed or dropped column makes this throw before any
        // row is read.
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfActivePackageSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "activePackageSnapshot")
        val _columnIndexOfPersonalDatasetSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "personalDatasetSnapshot")
        val _columnIndexOfMatchingSnapshotFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "matchingSnapshotFingerprint")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "inputFingerprint")
        val _columnIndexOfScopeKind: Int = getColumnIndexOrThrow(_stmt, "scopeKind")
        val _columnIndexOfScopeStartEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeStartEpochMillis")
        val _columnIndexOfScopeEndExclusiveEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeEndExclusiveEpochMillis")
        val _columnIndexOfPublicationState: Int = getColumnIndexOrThrow(_stmt, "publicationState")
        val _columnIndexOfPublishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "publishedAtEpochMillis")
        val _columnIndexOfIsStale: Int = getColumnIndexOrThrow(_stmt, "isStale")
        val _columnIndexOfStaleReason: Int = getColumnIndexOrThrow(_stmt, "staleReason")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<DerivationRunEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DerivationRunEntity
          // Columns read without an isNull check are expected to be NOT NULL in the schema. Making
          // one of them nullable needs a matching null check here and a nullable field.
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          // SQLite returns 0 when getLong reads a NULL, so each nullable column is tested with
          // isNull first. Without that test a missing completion time would become epoch 0 instead
          // of null.
          val _tmpCompletedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMillis)) {
            _tmpCompletedAtEpochMillis = null
          } else {
            _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          // The column is read as a 64-bit integer and narrowed with toInt(), which keeps only the
          // low 32 bits. A stored 2147483648 comes back as -2147483648, with no error.
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpActivePackageSnapshot: String
          _tmpActivePackageSnapshot = _stmt.getText(_columnIndexOfActivePackageSnapshot)
          val _tmpPersonalDatasetSnapshot: String?
          if (_stmt.isNull(_columnIndexOfPersonalDatasetSnapshot)) {
            _tmpPersonalDatasetSnapshot = null
          } else {
            _tmpPersonalDatasetSnapshot = _stmt.getText(_columnIndexOfPersonalDatasetSnapshot)
          }
          val _tmpMatchingSnapshotFingerprint: String
          _tmpMatchingSnapshotFingerprint = _stmt.getText(_columnIndexOfMatchingSnapshotFingerprint)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpScopeKind: String
          _tmpScopeKind = _stmt.getText(_columnIndexOfScopeKind)
          val _tmpScopeStartEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeStartEpochMillis)) {
            _tmpScopeStartEpochMillis = null
          } else {
            _tmpScopeStartEpochMillis = _stmt.getLong(_columnIndexOfScopeStartEpochMillis)
          }
          val _tmpScopeEndExclusiveEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeEndExclusiveEpochMillis)) {
            _tmpScopeEndExclusiveEpochMillis = null
          } else {
            _tmpScopeEndExclusiveEpochMillis = _stmt.getLong(_columnIndexOfScopeEndExclusiveEpochMillis)
          }
          val _tmpPublicationState: String
          _tmpPublicationState = _stmt.getText(_columnIndexOfPublicationState)
          val _tmpPublishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPublishedAtEpochMillis)) {
            _tmpPublishedAtEpochMillis = null
          } else {
            _tmpPublishedAtEpochMillis = _stmt.getLong(_columnIndexOfPublishedAtEpochMillis)
          }
          val _tmp: Int
          // isStale is stored as an integer and any nonzero value counts as true. Stored 1 and 2
          // both map to true, and only 0 maps to false.
          _tmp = _stmt.getLong(_columnIndexOfIsStale).toInt()
          val _tmpIsStale: Boolean
          _tmpIsStale = _tmp != 0
          val _tmpStaleReason: String?
          if (_stmt.isNull(_columnIndexOfStaleReason)) {
            _tmpStaleReason = null
          } else {
            _tmpStaleReason = _stmt.getText(_columnIndexOfStaleReason)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          // Arguments are passed by position, so their order must match the DerivationRunEntity
          // constructor exactly. Two adjacent String fields swapped here would still compile and
          // silently mix values.
          _item =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
          _result.add(_item)
        }
        // The list is the lambda's result. An empty table yields an empty list, never null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns entries from all runs with no runId filter, so entries from different runs interleave
   * by start time.
   */
  public override suspend fun travelStops(): List<TravelStopEntryEntity> {
    // derivedEntryId breaks ties between entries that start at the same millisecond, which keeps
    // the order stable across calls.
    val _sql: String = "SELECT * FROM travel_stop_entries ORDER BY startTimeEpochMillis, derivedEntryId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "endGpsAccuracyMeters")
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
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
        val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelStopEntryEntity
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
          // Latitude and longitude are each checked for null on their own. This mapping does not
          // require both to be present together.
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
            // The accuracy is stored as a double and narrowed to Float, which keeps about seven
            // significant digits, so 4.123456789 reads back as roughly 4.123457.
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
          // GPS quality and location provenance are read as non-null text even when the
          // coordinates above are null.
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
          // Arguments are positional and must follow the TravelStopEntryEntity constructor order.
          // Swapping same-typed neighbours, such as the start and end coordinates, would compile
          // without complaint.
          _item =
              TravelStopEntryEntity(_tmpRunId,_tmpDerivedEntryId,_tmpEntryType,_tmpStatus,_tmpStartEventId,_tmpEndEventId,_tmpSourceEventIds,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpDurationMillis,_tmpDiagnosticNote,_tmpStartGpsLatitude,_tmpStartGpsLongitude,_tmpStartGpsAccuracyMeters,_tmpStartGpsFixTimeEpochMillis,_tmpStartGpsCapturedTimeEpochMillis,_tmpStartGpsQuality,_tmpStartPrimaryLocationKey,_tmpStartLocationProvenance,_tmpEndGpsLatitude,_tmpEndGpsLongitude,_tmpEndGpsAccuracyMeters,_tmpEndGpsFixTimeEpochMillis,_tmpEndGpsCapturedTimeEpochMillis,_tmpEndGpsQuality,_tmpEndPrimaryLocationKey,_tmpEndLocationProvenance,_tmpDerivationVersion,_tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This query uses the same read-only, non-transactional settings as the other queries.
   * smartJourneysLambda21 is handed the SQL and the connection and produces the rows.
   */
  public override suspend fun smartJourneys(): List<SmartJourneyEntity> {
    // smartJourneyId breaks ties on start time, so journeys come back in a stable order.
    val _sql: String = "SELECT * FROM smart_journeys ORDER BY startTimeEpochMillis, smartJourneyId"
    return performSuspending(__db, true, false) { _connection ->
        smartJourneysLambda21(_sql, _connection)
    }
  }
}
