package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * Room implementation of ActivityDerivationDao. Every query runs on the connection handed out by
 * the RoomDatabase passed to the constructor.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns the newest published STORED_HISTORY run whose stored scope exactly equals the
   * requested window, or null if there is none.
   */
  public override suspend fun latestApplicablePublishedRun(
    startEpochMillis: Long,
    endExclusiveEpochMillis: Long,
  ): DerivationRunEntity? {
    // Both scope bounds use `=`, so a run covering a wider or shifted window never matches. A run
    // with NULL scope bounds never matches either, because a comparison with NULL is not true in
    // SQLite. In a DESC sort SQLite puts NULL publishedAtEpochMillis last, so a row with a
    // timestamp is preferred. LIMIT 1 keeps only the first row.
    val _sql: String = """
        |
        |        SELECT * FROM derivation_runs
        |        WHERE publicationState = 'PUBLISHED'
        |          AND matchingSnapshotFingerprint = ''
        |          AND scopeKind = 'STORED_HISTORY'
        |          AND scopeStartEpochMillis = ?
        |          AND scopeEndExclusiveEpochMillis = ?
        |        ORDER BY publishedAtEpochMillis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The flags ask Room for a read-only connection and no transaction, which is enough for a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based and follow the order of the `?` marks. The first is the
        // scope start and the second is the exclusive scope end.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        // Columns are looked up by name, so the order of columns that `SELECT *` returns does not
        // matter. A renamed or dropped column throws here before any row is read.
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
        // No matching row leaves the statement without a first step, and the method returns null.
        val _result: DerivationRunEntity?
        if (_stmt.step()) {
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          // Nullable columns are checked with isNull first, because getLong and getText cannot
          // tell NULL apart from a stored value. Without the check, a NULL completedAtEpochMillis
          // would come back as 0 instead of null.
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
          // low 32 bits. For example, 4294967297 becomes 1.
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
          // Booleans are stored as integers. Any nonzero value reads as true, so both 1 and 2 give
          // isStale = true, and only 0 gives false.
          val _tmpIsStale: Boolean
          val _tmp: Int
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
          // The constructor arguments are positional and must stay in DerivationRunEntity's
          // declared parameter order. Two adjacent String or Long? fields swapped here would still
          // compile.
          _result = DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released whether mapping finishes or
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the smart journeys of one run whose start time falls inside the half-open window
   * [startEpochMillis, endExclusiveEpochMillis). If nothing matches, the list is empty.
   */
  public override suspend fun smartJourneysForRunWindow(
    runId: String,
    startEpochMillis: Long,
    endExclusiveEpochMillis: Long,
  ): List<SmartJourneyEntity> {
    // With start 1000 and end 2000, a journey starting at 1000 is included and one starting at
    // 2000 is not. Back-to-back windows therefore never return the same journey twice. Only the
    // start time is tested, so a journey can end after the window closes. smartJourneyId breaks
    // ties between equal start times, which makes the order repeatable.
    val _sql: String = """
        |
        |        SELECT * FROM smart_journeys
        |        WHERE runId = ?
        |          AND startTimeEpochMillis >= ?
        |          AND startTimeEpochMillis < ?
        |        ORDER BY startTimeEpochMillis, smartJourneyId
        |        
        """.trimMargin()
    // This is the same read-only, non-transactional access as the run lookup.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order is runId, then the inclusive start, then the exclusive end, matching the
        // three `?` marks in order.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, runId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "sourceFingerprint")
        val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt,
            "activityReportingDate")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endTimeEpochMillis")
        val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
        val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
        val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
        val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
        val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt,
            "intermediateStopCount")
        val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
        val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt,
            "startLocationState")
        val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
        val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
        val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt,
            "finalLocationState")
        val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
        val _columnIndexOfIntermediateLocationEvidence: Int = getColumnIndexOrThrow(_stmt,
            "intermediateLocationEvidence")
        val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
        val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
        val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
        val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
        val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
        val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
        val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
        val _columnIndexOfOutOfHoursEvidenceLabel: Int = getColumnIndexOrThrow(_stmt,
            "outOfHoursEvidenceLabel")
        val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
        val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt,
            "gateEvidenceQuality")
        val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt,
            "independentWorkAnchor")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt,
            "locationPackageIds")
        val _columnIndexOfLocationPackageHashes: Int = getColumnIndexOrThrow(_stmt,
            "locationPackageHashes")
        val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt,
            "matchedLocationTypes")
        val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt,
            "matchedEvidenceClasses")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        // The list is filled in the query's sort order and is returned as it stands, with no
        // further sorting.
        val _result: MutableList<SmartJourneyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmartJourneyEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpSmartJourneyId: String
          _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpActivityReportingDate: String
          _tmpActivityReportingDate = _stmt.getText(_columnIndexOfActivityReportingDate)
          val _tmpStartTimeEpochMillis: Long
          _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
          val _tmpEndTimeEpochMillis: Long
          _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
          val _tmpSourceTravelIds: String
          _tmpSourceTravelIds = _stmt.getText(_columnIndexOfSourceTravelIds)
          val _tmpSourceStopIds: String
          _tmpSourceStopIds = _stmt.getText(_columnIndexOfSourceStopIds)
          val _tmpSourceRawEventIds: String
          _tmpSourceRawEventIds = _stmt.getText(_columnIndexOfSourceRawEventIds)
          val _tmpLegCount: Int
          // Each count and points column is narrowed from Long to Int in the same way as
          // rulesetVersion, keeping only the low 32 bits.
          _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
          val _tmpIntermediateStopCount: Int
          _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
          // Only the location keys and names are nullable here. Both location states are read with
          // getText as non-null values.
          val _tmpStartLocationKey: String?
          if (_stmt.isNull(_columnIndexOfStartLocationKey)) {
            _tmpStartLocationKey = null
          } else {
            _tmpStartLocationKey = _stmt.getText(_columnIndexOfStartLocationKey)
          }
          val _tmpStartLocationState: String
          _tmpStartLocationState = _stmt.getText(_columnIndexOfStartLocationState)
          val _tmpStartLocationName: String?
          if (_stmt.isNull(_columnIndexOfStartLocationName)) {
            _tmpStartLocationName = null
          } else {
            _tmpStartLocationName = _stmt.getText(_columnIndexOfStartLocationName)
          }
          val _tmpFinalLocationKey: String?
          if (_stmt.isNull(_columnIndexOfFinalLocationKey)) {
            _tmpFinalLocationKey = null
          } else {
            _tmpFinalLocationKey = _stmt.getText(_columnIndexOfFinalLocationKey)
          }
          val _tmpFinalLocationState: String
          _tmpFinalLocationState = _stmt.getText(_columnIndexOfFinalLocationState)
          val _tmpFinalLocationName: String?
          if (_stmt.isNull(_columnIndexOfFinalLocationName)) {
            _tmpFinalLocationName = null
          } else {
            _tmpFinalLocationName = _stmt.getText(_columnIndexOfFinalLocationName)
          }
          val _tmpIntermediateLocationEvidence: String
          _tmpIntermediateLocationEvidence = _stmt.getText(_columnIndexOfIntermediateLocationEvidence)
          val _tmpWorkLocationPoints: Int
          _tmpWorkLocationPoints = _stmt.getLong(_columnIndexOfWorkLocationPoints).toInt()
          val _tmpWorkTimePoints: Int
          _tmpWorkTimePoints = _stmt.getLong(_columnIndexOfWorkTimePoints).toInt()
          val _tmpPersonalPoints: Int
          _tmpPersonalPoints = _stmt.getLong(_columnIndexOfPersonalPoints).toInt()
          val _tmpAssessment: String
          _tmpAssessment = _stmt.getText(_columnIndexOfAssessment)
          val _tmpAssessmentRuleId: String
          _tmpAssessmentRuleId = _stmt.getText(_columnIndexOfAssessmentRuleId)
          val _tmpAssessmentReason: String
          _tmpAssessmentReason = _stmt.getText(_columnIndexOfAssessmentReason)
          val _tmpTimingContext: String
          _tmpTimingContext = _stmt.getText(_columnIndexOfTimingContext)
          val _tmpOutOfHoursEvidenceLabel: String?
          if (_stmt.isNull(_columnIndexOfOutOfHoursEvidenceLabel)) {
            _tmpOutOfHoursEvidenceLabel = null
          } else {
            _tmpOutOfHoursEvidenceLabel = _stmt.getText(_columnIndexOfOutOfHoursEvidenceLabel)
          }
          val _tmpGateEvidence: String?
          if (_stmt.isNull(_columnIndexOfGateEvidence)) {
            _tmpGateEvidence = null
          } else {
            _tmpGateEvidence = _stmt.getText(_columnIndexOfGateEvidence)
          }
          val _tmpGateEvidenceQuality: String?
          if (_stmt.isNull(_columnIndexOfGateEvidenceQuality)) {
            _tmpGateEvidenceQuality = null
          } else {
            _tmpGateEvidenceQuality = _stmt.getText(_columnIndexOfGateEvidenceQuality)
          }
          // independentWorkAnchor is true for any nonzero stored integer.
          val _tmpIndependentWorkAnchor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
          _tmpIndependentWorkAnchor = _tmp != 0
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpLocationPackageIds: String
          _tmpLocationPackageIds = _stmt.getText(_columnIndexOfLocationPackageIds)
          val _tmpLocationPackageHashes: String
          _tmpLocationPackageHashes = _stmt.getText(_columnIndexOfLocationPackageHashes)
          val _tmpMatchedLocationTypes: String
          _tmpMatchedLocationTypes = _stmt.getText(_columnIndexOfMatchedLocationTypes)
          val _tmpMatchedEvidenceClasses: String
          _tmpMatchedEvidenceClasses = _stmt.getText(_columnIndexOfMatchedEvidenceClasses)
          val _tmpDerivedAtEpochMillis: Long
          _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
          // The 37 arguments are positional and must follow SmartJourneyEntity's parameter order.
          // Many neighbouring fields share the type String or Int, so a swap would not be caught
          // at compile time.
          _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, even if a column lookup or row mapping throws
        // partway through the loop.
        _stmt.close()
      }
    }
  }
}
