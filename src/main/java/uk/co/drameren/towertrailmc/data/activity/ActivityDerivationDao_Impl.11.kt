package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ActivityDerivationDao_Impl(
  private val __db: RoomDatabase,
) : ActivityDerivationDao {
  public override suspend fun finishRun(
    runId: String,
    status: String,
    completedAtEpochMillis: Long,
    errorMessage: String?,
  ): Int {
    // The publicationState guard leaves PUBLISHED and SUPERSEDED runs unchanged; for them, or for
    // an unknown runId, the result is 0.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET status = ?,
            |            completedAtEpochMillis = ?,
            |            errorMessage = ?
            |        WHERE runId = ? AND publicationState = 'UNPUBLISHED'
            |        
            """.trimMargin()
    // The arguments ask for a writable connection inside a transaction, so the update and the
    // changed-row count come from one unit of work.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indices are 1-based and follow the order of the ? placeholders: status,
        // completedAt, errorMessage, runId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 3
        // A null message binds SQL NULL, so any earlier errorMessage on the run is cleared rather
        // than kept.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorMessage)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        // The count comes from the same connection straight after step(), so it reflects only this
        // UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun publishRun(runId: String, completedAtEpochMillis: Long): Int {
    // There is no publicationState guard, so a run that is already PUBLISHED or SUPERSEDED is
    // republished and gets new timestamps.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET status = 'COMPLETE',
            |            completedAtEpochMillis = ?,
            |            publicationState = 'PUBLISHED',
            |            publishedAtEpochMillis = ?,
            |            errorMessage = NULL
            |        WHERE runId = ?
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The order of the ? placeholders is completedAt, publishedAt, runId.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 2
        // The publication time is the same as the completion time.
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun supersedeAllPublishedRuns(): Int {
    // Every PUBLISHED run of any scope is superseded; with none published the result is 0.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET publicationState = 'SUPERSEDED'
            |        WHERE publicationState = 'PUBLISHED'
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun supersedePublishedWindow(startEpochMillis: Long,
      endExclusiveEpochMillis: Long): Int {
    // Only rows whose stored bounds equal both arguments exactly are superseded, so a published
    // window that merely overlaps this one stays PUBLISHED, and only MILEAGE_WINDOW scopes are
    // touched.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET publicationState = 'SUPERSEDED'
            |        WHERE publicationState = 'PUBLISHED'
            |          AND scopeKind = 'MILEAGE_WINDOW'
            |          AND scopeStartEpochMillis = ?
            |          AND scopeEndExclusiveEpochMillis = ?
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCompletedRunsStale(reason: String): Int {
    // The isStale = 0 guard keeps the first staleReason; calling again changes nothing and returns
    // only the count of runs newly marked.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET isStale = 1, staleReason = ?
            |        WHERE status = 'COMPLETE' AND isStale = 0
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markRunStale(runId: String, reason: String): Int {
    // Returns 0 when the run is missing, not COMPLETE, or already stale, and the existing
    // staleReason is kept.
    val _sql: String = """
            |
            |        UPDATE derivation_runs SET isStale = 1, staleReason = ?
            |        WHERE runId = ? AND status = 'COMPLETE' AND isStale = 0
            |    
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // Maps the first row of the latest-complete-run query, or returns null when there is none.
    private fun __getLatestCompleteRun_1(_sql: String,
        _connection: SQLiteConnection): DerivationRunEntity? {
      // Every column is looked up before stepping, so a query missing any of them throws instead
      // of building a partial entity.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        val _result: DerivationRunEntity?
        if (_stmt.step()) {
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
          // The stored integer is narrowed to Int, so a value outside the Int range would wrap.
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
            _tmpScopeEndExclusiveEpochMillis =
                _stmt.getLong(_columnIndexOfScopeEndExclusiveEpochMillis)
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
          // Any nonzero stored value maps to true, not just 1.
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
          _result =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
        } else {
          // An empty result gives null instead of throwing.
          _result = null
        }
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
