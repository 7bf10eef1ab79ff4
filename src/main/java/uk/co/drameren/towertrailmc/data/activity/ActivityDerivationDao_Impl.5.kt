package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Room DAO implementation that reads TravelStopEntryEntity rows straight from SQLite statements.
 * Each query method prepares, binds, steps and closes its own statement on the connection it is
 * given.
 */
class ActivityDerivationDao_Impl(private val __db: RoomDatabase) : ActivityDerivationDao {
  // Row mapping for the observeCurrentTravelStops query.
  private fun readObservedCurrentTravelStops(_sql: String, _connection: SQLiteConnection):
      List<TravelStopEntryEntity> {
    // Prepares and steps `_sql` as given, without binding anything. Any `?` placeholder in it
    // stays unbound, and SQLite treats an unbound parameter as NULL.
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
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endTimeEpochMillis")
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
      // Rows are appended in the order the statement returns them. No sorting or de-duplication
      // happens here.
      val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpRunId: String = _stmt.getText(_columnIndexOfRunId)
        val _tmpDerivedEntryId: String = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String = _stmt.getText(_columnIndexOfEntryType)
        val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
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
        val _tmpSourceEventIds: String = _stmt.getText(_columnIndexOfSourceEventIds)
        val _tmpStartTimeEpochMillis: Long = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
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
          // The REAL value is narrowed to Float, matching the accuracy handling in
          // currentTravelStopsInWindow.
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
          _tmpStartGpsCapturedTimeEpochMillis =
              _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
        }
        val _tmpStartGpsQuality: String = _stmt.getText(_columnIndexOfStartGpsQuality)
        val _tmpStartPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
          _tmpStartPrimaryLocationKey = null
        } else {
          _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
        }
        val _tmpStartLocationProvenance: String = _stmt.getText(_columnIndexOfStartLocationProvenance)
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
        val _tmpEndGpsQuality: String = _stmt.getText(_columnIndexOfEndGpsQuality)
        val _tmpEndPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
          _tmpEndPrimaryLocationKey = null
        } else {
          _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
        }
        val _tmpEndLocationProvenance: String = _stmt.getText(_columnIndexOfEndLocationProvenance)
        // toInt keeps only the low 32 bits of the stored integer.
        val _tmpDerivationVersion: Int = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
        val _tmpDerivedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        // Positional arguments must follow the constructor's declaration order.
        val _item = TravelStopEntryEntity(_tmpRunId, _tmpDerivedEntryId, _tmpEntryType,
            _tmpStatus, _tmpStartEventId, _tmpEndEventId, _tmpSourceEventIds, _tmpStartTimeEpochMillis,
            _tmpEndTimeEpochMillis, _tmpDurationMillis, _tmpDiagnosticNote, _tmpStartGpsLatitude,
            _tmpStartGpsLongitude, _tmpStartGpsAccuracyMeters, _tmpStartGpsFixTimeEpochMillis,
            _tmpStartGpsCapturedTimeEpochMillis, _tmpStartGpsQuality, _tmpStartPrimaryLocationKey,
            _tmpStartLocationProvenance, _tmpEndGpsLatitude, _tmpEndGpsLongitude, _tmpEndGpsAccuracyMeters,
            _tmpEndGpsFixTimeEpochMillis, _tmpEndGpsCapturedTimeEpochMillis, _tmpEndGpsQuality,
            _tmpEndPrimaryLocationKey, _tmpEndLocationProvenance, _tmpDerivationVersion,
            _tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed whether mapping succeeds or throws, so the caller's connection is
      // not left with an open statement.
      _stmt.close()
    }
  }

  /**
   * Returns current entries whose startTimeEpochMillis lies in the half-open range [start, end).
   * Rows are ordered by start time, then by derivedEntryId, so entries with equal start times keep
   * a stable order. When start >= end, or nothing matches, the result is an empty list, never
   * null.
   */
  public override suspend fun currentTravelStopsInWindow(start: Long, end: Long):
      List<TravelStopEntryEntity> {
    // Returns entries from runs that are COMPLETE and PUBLISHED, unless a newer such run
    // supersedes them. A run is newer when its publishedAtEpochMillis is larger. On equal publish
    // times, the larger runId wins by text comparison. A newer FULL_HISTORY run hides every entry
    // of the older run. A newer MILEAGE_WINDOW run hides only entries whose startTimeEpochMillis
    // falls in its half-open scope. For example, run A is published at 100 and run B at 200 with a
    // MILEAGE_WINDOW of [1000, 2000). A's entry starting at 1500 is hidden, but A's entry starting
    // at 2000 is still returned. The caller's window is appended after the subquery, so the two
    // `?` placeholders come last.
    val _sql: String =
        "SELECT derived.* FROM travel_stop_entries derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n" +
            " AND derived.startTimeEpochMillis >= ? AND derived.startTimeEpochMillis < ? ORDER BY derived.startTimeEpochMillis, derived.derivedEntryId"
    // The second and third arguments request a read-only connection and no explicit transaction.
    // The subquery and the outer select therefore run as one statement and see one consistent
    // snapshot.
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        // Bind indexes are 1-based and follow the placeholder order, so start must go to 1 and end
        // to 2. Swapping them turns the range into start >= end and returns nothing.
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        // Columns are resolved by name once, before stepping. `derived.*` must expose every listed
        // column, or this throws before any row is read. The join adds no columns from `run`, so
        // names such as runId and status resolve to the entry's own columns.
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
        val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endTimeEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
        val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
        val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt,
            "startGpsLongitude")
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
        val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt,
            "derivationVersion")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpRunId: String = _stmt.getText(_columnIndexOfRunId)
          val _tmpDerivedEntryId: String = _stmt.getText(_columnIndexOfDerivedEntryId)
          val _tmpEntryType: String = _stmt.getText(_columnIndexOfEntryType)
          val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
          // Nullable columns are checked with isNull first. SQLite returns 0 or 0.0 for NULL
          // through getLong and getDouble, so without this check a missing value could not be told
          // apart from a real zero.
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
          // sourceEventIds, entryType, status, both GPS quality fields and both provenance fields
          // are read without an isNull check. Their entity fields are non-null, so these columns
          // must hold a value in every row.
          val _tmpSourceEventIds: String = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpStartTimeEpochMillis: Long = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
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
            // Accuracy is stored as REAL and narrowed to Float, so digits beyond Float precision
            // are dropped. For example, 3.141592653589793 becomes 3.1415927.
            _tmpStartGpsAccuracyMeters =
                _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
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
            _tmpStartGpsCapturedTimeEpochMillis =
                _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
          }
          val _tmpStartGpsQuality: String = _stmt.getText(_columnIndexOfStartGpsQuality)
          val _tmpStartPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
            _tmpStartPrimaryLocationKey = null
          } else {
            _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
          }
          val _tmpStartLocationProvenance: String =
              _stmt.getText(_columnIndexOfStartLocationProvenance)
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
            _tmpEndGpsCapturedTimeEpochMillis =
                _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
          }
          val _tmpEndGpsQuality: String = _stmt.getText(_columnIndexOfEndGpsQuality)
          val _tmpEndPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
            _tmpEndPrimaryLocationKey = null
          } else {
            _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
          }
          val _tmpEndLocationProvenance: String = _stmt.getText(_columnIndexOfEndLocationProvenance)
          // The column is read as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits. Values outside the Int range therefore change sign or wrap.
          val _tmpDerivationVersion: Int = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
          val _tmpDerivedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
          // Arguments are positional, so their order must match the TravelStopEntryEntity
          // constructor exactly. Adjacent parameters of the same type, such as the two GPS time
          // fields, would swap silently if reordered.
          val _item = TravelStopEntryEntity(_tmpRunId, _tmpDerivedEntryId, _tmpEntryType,
              _tmpStatus, _tmpStartEventId, _tmpEndEventId, _tmpSourceEventIds, _tmpStartTimeEpochMillis,
              _tmpEndTimeEpochMillis, _tmpDurationMillis, _tmpDiagnosticNote, _tmpStartGpsLatitude,
              _tmpStartGpsLongitude, _tmpStartGpsAccuracyMeters, _tmpStartGpsFixTimeEpochMillis,
              _tmpStartGpsCapturedTimeEpochMillis, _tmpStartGpsQuality, _tmpStartPrimaryLocationKey,
              _tmpStartLocationProvenance, _tmpEndGpsLatitude, _tmpEndGpsLongitude,
              _tmpEndGpsAccuracyMeters, _tmpEndGpsFixTimeEpochMillis, _tmpEndGpsCapturedTimeEpochMillis,
              _tmpEndGpsQuality, _tmpEndPrimaryLocationKey, _tmpEndLocationProvenance,
              _tmpDerivationVersion, _tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        // The block's last expression is the list that performSuspending returns to the caller.
        _result
      } finally {
        // Runs on both the normal and the exceptional path, so a failed column lookup or row
        // mapping still releases the statement.
        _stmt.close()
      }
    }
  }
}
