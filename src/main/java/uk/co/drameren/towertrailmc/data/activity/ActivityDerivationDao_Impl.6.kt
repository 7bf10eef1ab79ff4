package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  // Runs the travel stop window query on the given connection and maps each row to an entity.
  private fun currentTravelStopsInWindow(
    _sql: String,
    _startMillis: Long,
    _endMillis: Long,
    _connection: SQLiteConnection,
  ): List<TravelStopEntryEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The bind positions are fixed, so swapping the order of the two placeholders in the SQL
      // would swap the window bounds without any error.
      _stmt.bindLong(_argIndex, _startMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, _endMillis)
      // Column positions are resolved by name once, before stepping. The SELECT may list columns
      // in any order, but a missing name throws here before any row is read.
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
      // Stays empty when no row falls in the window; the method never returns null.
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
        // Nullable columns are checked with isNull before reading, so SQL NULL maps to Kotlin null
        // rather than to a default such as 0 or an empty string.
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
          // Accuracy comes back as a double and is narrowed to Float, so extra precision is
          // dropped. For example, 4.123456789 becomes about 4.123457.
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
        // Read without a null check, so the query must never yield NULL for this column.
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
        // The stored integer is read as Long and truncated to Int. Values outside Int range wrap:
        // 4294967297 becomes 1.
        _tmpDerivationVersion = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
        val _tmpDerivedAtEpochMillis: Long
        _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        // Arguments are positional and must follow the entity constructor's parameter order
        // exactly. Several are adjacent values of the same type, such as the Long times and the
        // String keys, so a reordering would still compile and silently misplace fields.
        _item =
            TravelStopEntryEntity(_tmpRunId,_tmpDerivedEntryId,_tmpEntryType,_tmpStatus,_tmpStartEventId,_tmpEndEventId,_tmpSourceEventIds,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpDurationMillis,_tmpDiagnosticNote,_tmpStartGpsLatitude,_tmpStartGpsLongitude,_tmpStartGpsAccuracyMeters,_tmpStartGpsFixTimeEpochMillis,_tmpStartGpsCapturedTimeEpochMillis,_tmpStartGpsQuality,_tmpStartPrimaryLocationKey,_tmpStartLocationProvenance,_tmpEndGpsLatitude,_tmpEndGpsLongitude,_tmpEndGpsAccuracyMeters,_tmpEndGpsFixTimeEpochMillis,_tmpEndGpsCapturedTimeEpochMillis,_tmpEndGpsQuality,_tmpEndPrimaryLocationKey,_tmpEndLocationProvenance,_tmpDerivationVersion,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or row read throws
      // partway through.
      _stmt.close()
    }
  }

  /**
   * Loads the runs whose runId is in ids. The SQL has no ORDER BY, so rows do not follow the order
   * of ids. Ids with no stored run are simply absent from the result. Each id takes one bound
   * parameter, so the list length is limited by SQLite's host parameter limit.
   */
  override suspend fun derivationRunsById(ids: List<String>): List<DerivationRunEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM derivation_runs WHERE runId IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id. For an empty list the clause becomes an empty IN list, so
    // the query matches no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs the query read-only and outside a transaction on a connection lent by the database; the
    // statement must not outlive this block.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds each id to its own placeholder, starting at 1 in list order. Duplicate ids still
        // match each row only once, since IN tests membership.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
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
          val _item_1: DerivationRunEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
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
          // Same Long-to-Int truncation as any other stored integer; values above Int.MAX_VALUE
          // wrap.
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
          val _tmpIsStale: Boolean
          val _tmp: Int
          // The flag is stored as an integer and treated as true when nonzero, so 1 and 2 both
          // read as true. The Int conversion happens before the comparison.
          _tmp = _stmt.getLong(_columnIndexOfIsStale).toInt()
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
          // Positional like the travel stop mapping; the adjacent nullable Long scope and
          // publication times are easy to transpose without a compile error.
          _item_1 =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
          _result.add(_item_1)
        }
        // The list is the block's result and is returned from the suspending call once all rows
        // are mapped.
        _result
      } finally {
        // Released even if binding or mapping throws, before the connection is handed back.
        _stmt.close()
      }
    }
  }
}
