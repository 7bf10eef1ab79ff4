package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Reads every row of the unparameterised current smart journeys query into entities.
  private fun queryCurrentSmartJourneys(
    sql: String,
    connection: SQLiteConnection,
  ): List<SmartJourneyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // Every column index is resolved once before the first row is stepped. A column missing from
      // smart_journeys makes the whole call throw rather than return partial rows.
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
      val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt, "activityReportingDate")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
      val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
      val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
      val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
      val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt, "intermediateStopCount")
      val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
      val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt, "startLocationState")
      val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
      val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
      val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt, "finalLocationState")
      val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
      val _columnIndexOfIntermediateLocationEvidence: Int = getColumnIndexOrThrow(_stmt, "intermediateLocationEvidence")
      val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
      val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
      val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
      val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
      val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
      val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
      val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
      val _columnIndexOfOutOfHoursEvidenceLabel: Int = getColumnIndexOrThrow(_stmt, "outOfHoursEvidenceLabel")
      val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
      val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt, "gateEvidenceQuality")
      val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt, "independentWorkAnchor")
      val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
      val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
      val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt, "configSnapshotHash")
      val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt, "locationPackageIds")
      val _columnIndexOfLocationPackageHashes: Int = getColumnIndexOrThrow(_stmt, "locationPackageHashes")
      val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt, "matchedLocationTypes")
      val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt, "matchedEvidenceClasses")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
      // An empty list is returned when nothing matches; null is never returned.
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
        // Integer columns come back as Long and are narrowed with toInt(). A stored value outside
        // the Int range wraps rather than failing.
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
        // Only the location keys and names, the out-of-hours label and the gate evidence fields
        // are checked for NULL. Every other text column is read as non-null.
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
        // The flag is stored as an integer. Any nonzero value reads as true, not just 1.
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
        val _tmpIndependentWorkAnchor: Boolean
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
        // Arguments are positional and must stay in the same order as SmartJourneyEntity's
        // constructor parameters. Several neighbours share a type (String, Int, Long), so a swap
        // would still compile.
        _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even when a column read or the entity construction throws partway
      // through the rows.
      _stmt.close()
    }
  }

  // Journeys of published complete runs that no newer published run covers, starting in [start, end).
  public override suspend fun currentSmartJourneysInWindow(start: Long, end: Long):
      List<SmartJourneyEntity> {
    // A journey is current only when its run is COMPLETE and PUBLISHED and no newer run of that
    // kind covers it. "Newer" means a later publishedAtEpochMillis, with equal publish times
    // decided by the greater runId, so exactly one run wins any tie. A FULL_HISTORY run covers
    // every journey. A MILEAGE_WINDOW run covers only journeys starting in [scopeStartEpochMillis,
    // scopeEndExclusiveEpochMillis). For example, a newer window run spanning [500, 1000)
    // supersedes a journey starting at 999 but not one starting at 1000, which stays with its
    // older run. The caller's window is half-open in the same way. Ordering by start time and then
    // smartJourneyId keeps the order stable for journeys that start at the same instant.
    val _sql: String = "SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n AND derived.startTimeEpochMillis >= ? AND derived.startTimeEpochMillis < ? ORDER BY derived.startTimeEpochMillis, derived.smartJourneyId"
    // Runs as a read-only call outside a transaction, so the supersession check and the row reads
    // see whatever the connection sees at that moment.
    return performSuspending(__db, true, false) { _connection ->
      queryCurrentSmartJourneysInWindow(_sql, start, end, _connection)
    }
  }

}
