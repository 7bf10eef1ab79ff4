package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE")
public class ActivityDerivationDao_Impl public constructor(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  /**
   * Emits the current travel stops in start-time order. derivedEntryId breaks ties so that entries
   * with equal start times keep a stable order between emissions.
   */
  public override fun observeCurrentTravelStops(): Flow<List<TravelStopEntryEntity>> {
    // Each entry comes from a complete, published run and is dropped once a newer complete,
    // published run covers its start time. "Newer" means a later publishedAtEpochMillis, or the
    // same time with a greater runId, so two runs never supersede each other. A FULL_HISTORY run
    // covers every entry. A MILEAGE_WINDOW run covers the half-open range from
    // scopeStartEpochMillis to scopeEndExclusiveEpochMillis. For example, with a window of 500 to
    // 1000, an entry starting at 999 is replaced and one starting at 1000 is kept.
    val _sql: String = """
        |SELECT derived.* FROM travel_stop_entries derived 
        |    JOIN derivation_runs run ON run.runId = derived.runId
        |    WHERE run.status = 'COMPLETE'
        |      AND run.publicationState = 'PUBLISHED'
        |      AND NOT EXISTS (
        |          SELECT 1 FROM derivation_runs newer
        |          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'
        |            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR
        |                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))
        |            AND (newer.scopeKind = 'FULL_HISTORY' OR
        |                 (newer.scopeKind = 'MILEAGE_WINDOW'
        |                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis
        |                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))
        |      )
        | ORDER BY derived.startTimeEpochMillis, derived.derivedEntryId
        """.trimMargin()
    // Both tables are watched because an entry's visibility depends on rows in derivation_runs as
    // well as its own table. A change to either table re-runs the query and emits a fresh list.
    return createFlow(__db, false, arrayOf("travel_stop_entries", "derivation_runs")) { _connection ->
      queryCurrentTravelStops(_sql, _connection)
    }
  }

  // Reads the smart journeys of the query, binding the window start and end as arguments 1 and 2.
  private fun queryCurrentSmartJourneysInWindow(
    sql: String,
    start: Long,
    end: Long,
    connection: SQLiteConnection,
  ): List<SmartJourneyEntity> {
    // The statement belongs to this call and is closed in the finally block. It must not be kept
    // or reused after the method returns.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    // Placeholders are numbered from 1, so the query's first parameter must be the window start
    // and its second the window end.
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, start)
      _argIndex = 2
      _stmt.bindLong(_argIndex, end)
      // Every column is resolved before the first row is read. A column missing from the result
      // throws here, even when the query returns no rows.
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
      val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt,
          "activityReportingDate")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
      val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
      val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
      val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
      val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt,
          "intermediateStopCount")
      val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
      val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt, "startLocationState")
      val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
      val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
      val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt, "finalLocationState")
      val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
      val _columnIndexOfIntermediateLocationEvidence: Int =
          getColumnIndexOrThrow(_stmt, "intermediateLocationEvidence")
      val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
      val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
      val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
      val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
      val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
      val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
      val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
      val _columnIndexOfOutOfHoursEvidenceLabel: Int =
          getColumnIndexOrThrow(_stmt, "outOfHoursEvidenceLabel")
      val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
      val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt,
          "gateEvidenceQuality")
      val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt,
          "independentWorkAnchor")
      val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
      val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
      val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt, "configSnapshotHash")
      val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt, "locationPackageIds")
      val _columnIndexOfLocationPackageHashes: Int =
          getColumnIndexOrThrow(_stmt, "locationPackageHashes")
      val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt,
          "matchedLocationTypes")
      val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt,
          "matchedEvidenceClasses")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
      // A query with no matching rows returns this empty list, never null.
      val _result: MutableList<SmartJourneyEntity> = mutableListOf()
      // step advances one row at a time and returns false after the last row, so rows are added in
      // the query's own order.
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
        // toInt keeps only the low 32 bits of the stored value. For example, 4294967301 (2^32 + 5)
        // becomes 5.
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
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
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
        val _tmpIndependentWorkAnchor: Boolean
        // The flag is stored as an integer, and any non-zero value reads as true. For example, 2
        // gives true and 0 gives false.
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
        // Arguments are positional, so this order must match the SmartJourneyEntity constructor
        // exactly. Reordering either side silently swaps fields of the same type.
        _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing here runs even when binding or a column lookup throws, so a failed read never
      // leaves the statement open on the connection.
      _stmt.close()
    }
  }
}
