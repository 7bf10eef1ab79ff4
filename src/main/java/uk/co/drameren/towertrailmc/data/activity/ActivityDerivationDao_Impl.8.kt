package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow

/**
 * Room-style DAO implementation. Every query runs on the connection handed in by the library, and
 * each prepared statement is closed in a finally block, so it is released even when reading a row
 * throws.
 */
@Suppress("UNCHECKED_CAST")
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Maps every row of the query into a SmartJourneyEntity. Column positions are looked up once
   * before the loop, and a column missing from the result throws before any row is read. A query
   * with no rows returns an empty list.
   */
  private fun smartJourneysLambda21(sql: String, connection: SQLiteConnection):
      List<SmartJourneyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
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
        // SQLite integers come back as Long and are narrowed with toInt(), so a stored value
        // outside the Int range wraps instead of failing. The same applies to the other count,
        // point and version columns.
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
        // Only the columns declared nullable are checked with isNull. The remaining text columns
        // are read straight into non-null values.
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
        // The flag is stored as an integer. Any non-zero value maps to true, so 1 and 2 both read
        // as true and only 0 reads as false.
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
        // The arguments are positional and must follow the constructor order of
        // SmartJourneyEntity. A reordered or inserted field silently shifts values between columns
        // of the same type.
        _item =
            SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * All membership rows from every run, with no publication filter. Rows are grouped by
   * smartJourneyId and ordered by sequenceIndex within a group. Rows from different runs that
   * share a smartJourneyId are not separated by runId.
   */
  public override suspend fun membership(): List<SmartJourneyMembershipEntity> {
    val _sql: String =
        "SELECT * FROM smart_journey_membership ORDER BY smartJourneyId, sequenceIndex"
    // Runs as a read-only operation, outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      membershipLambda22(_sql, _connection)
    }
  }

  /**
   * Same row mapping as the observed query, because both select exactly the membership table's
   * columns.
   */
  private fun membershipLambda22(sql: String, connection: SQLiteConnection):
      List<SmartJourneyMembershipEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
      val _result: MutableList<SmartJourneyMembershipEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyMembershipEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpDerivedEntryId: String
        _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String
        _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
        val _tmpSequenceIndex: Int
        _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
        _item =
            SmartJourneyMembershipEntity(_tmpRunId,_tmpSmartJourneyId,_tmpDerivedEntryId,_tmpEntryType,_tmpSequenceIndex)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * A journey is hidden once any newer complete, published run covers its start time. A
   * full-history run covers every start time. A mileage window covers the half-open range from
   * scopeStart to scopeEndExclusive. Example: run A is published at 1000 with full history, and
   * run B is published at 2000 with window [500, 900). A journey from A starting at 600 is hidden.
   * One from A starting at 900 is still shown, because the end bound is exclusive. Equal publish
   * times are ordered by the larger runId.
   */
  public override fun observeMembership(): Flow<List<SmartJourneyMembershipEntity>> {
    // Memberships of journeys whose run is the newest complete, published run covering them.
    val _sql: String =
        "\n        SELECT member.* FROM smart_journey_membership member\n        JOIN (SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n) journey\n          ON journey.runId = member.runId AND journey.smartJourneyId = member.smartJourneyId\n        ORDER BY member.smartJourneyId, member.sequenceIndex\n    "
    // The flow re-queries whenever any listed table changes. All three are needed, because a
    // publication change in derivation_runs alone can change which journeys' memberships are
    // emitted.
    return createFlow(__db, false, arrayOf("smart_journey_membership", "smart_journeys",
        "derivation_runs")) { _connection ->
      observeMembershipLambda23(_sql, _connection)
    }
  }

  /**
   * Reads member.* from the join, so the column names match the plain membership query.
   */
  private
      fun observeMembershipLambda23(sql: String, connection: SQLiteConnection):
      List<SmartJourneyMembershipEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
      val _result: MutableList<SmartJourneyMembershipEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyMembershipEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpDerivedEntryId: String
        _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String
        _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
        val _tmpSequenceIndex: Int
        _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
        _item =
            SmartJourneyMembershipEntity(_tmpRunId,_tmpSmartJourneyId,_tmpDerivedEntryId,_tmpEntryType,_tmpSequenceIndex)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns the newest complete, published run that applies to the given window, or null if there
   * is none. A full-history run always qualifies. A mileage-window run qualifies only when its
   * bounds equal both arguments exactly, not when it merely contains the window. Example: a run
   * scoped to [0, 100) does not qualify for a request of [10, 50).
   */
  public override suspend fun latestApplicablePublishedRun(startEpochMillis: Long,
      endExclusiveEpochMillis: Long): DerivationRunEntity? {
    val _sql: String = """
        SELECT * FROM derivation_runs
        WHERE status = 'COMPLETE'
          AND publicationState = 'PUBLISHED'
          AND (
              scopeKind = 'FULL_HISTORY'
              OR (
                  scopeKind = 'MILEAGE_WINDOW'
                  AND scopeStartEpochMillis = ?
                  AND scopeEndExclusiveEpochMillis = ?
              )
          )
        ORDER BY publishedAtEpochMillis DESC, runId DESC
        LIMIT 1
        """
    // The order is publish time descending, with runId descending as the tie-break, so equal
    // publish times still give one deterministic result under LIMIT 1. The arguments bind in
    // order: the start to the first placeholder, and the exclusive end to the second.
    return performSuspending(__db, true, false) { _connection ->
      latestApplicablePublishedRunLambda24(_sql, startEpochMillis, endExclusiveEpochMillis, _connection)
    }
  }

}
