/*
 * Defines the Room data access for mileage records: vehicles, odometer readings, mileage reports,
 * copied and manual journeys, activity states, and the review candidates, overlaps and checkpoints
 * tied to reports. The observe methods return Flows that emit again whenever their table changes,
 * and the suspend methods do one-shot reads and writes. Every export query embeds the same
 * report-id subquery. Calls made with one vehicleId, fromDate and toDate therefore return reports
 * and their related rows for the same set of reports. Readings and reports are removed by setting
 * deleted = 1, while manual journeys and candidate overlaps are removed with DELETE.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Selects one vehicle's report ids whose accountingDate lies between fromDate and toDate. The two
 * UNION ALL branches have opposite length conditions, so exactly one of them can return rows. When
 * both bounds are 10 characters, the dates are compared as plain strings. Otherwise each value
 * becomes a number: the part before the last six characters, cast to an integer, times 10000, plus
 * the last five characters with '-' removed. For example, "10000-01-15" gives 10000 * 10000 + 115
 * = 100000115, so longer year parts still order correctly.
 */
internal const val EXPORT_REPORT_IDS = """
    SELECT mileageReportId FROM mileage_reports
    WHERE length(:fromDate) = 10 AND length(:toDate) = 10
      AND vehicleId = :vehicleId AND accountingDate BETWEEN :fromDate AND :toDate
    UNION ALL
    SELECT mileageReportId FROM mileage_reports
    WHERE (length(:fromDate) != 10 OR length(:toDate) != 10) AND vehicleId = :vehicleId
      AND (CAST(substr(accountingDate, 1, length(accountingDate) - 6) AS INTEGER) * 10000 + CAST(replace(substr(accountingDate, -5), '-', '') AS INTEGER))
          BETWEEN (CAST(substr(:fromDate, 1, length(:fromDate) - 6) AS INTEGER) * 10000 + CAST(replace(substr(:fromDate, -5), '-', '') AS INTEGER))
              AND (CAST(substr(:toDate, 1, length(:toDate) - 6) AS INTEGER) * 10000 + CAST(replace(substr(:toDate, -5), '-', '') AS INTEGER))
"""

/**
 * Nests the report-id subquery one level deeper to pick the copied journeys of the exported
 * reports. Any method embedding it must still declare vehicleId, fromDate and toDate, because Room
 * binds these by name.
 */
internal const val EXPORT_COPIED_IDS = """SELECT copiedJourneyId FROM copied_journeys WHERE mileageReportId IN ($EXPORT_REPORT_IDS)"""

/**
 * Room generates the implementation of this interface. Any change to a query string is checked
 * against the schema at build time.
 */
@Dao
interface MileageDao {
    /**
     * Vehicles with active = 0 are left out of this list. vehicleById still returns them.
     */
    @Query("SELECT * FROM vehicles WHERE active = 1 ORDER BY sortOrder, label, registration")
    fun observeVehicles(): Flow<List<VehicleEntity>>

    /**
     * With ABORT, a duplicate primary key throws a constraint exception and the row is not
     * written.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertVehicle(vehicle: VehicleEntity)
    @Update suspend fun updateVehicle(vehicle: VehicleEntity)
    /**
     * Has no active filter, so inactive vehicles are found too.
     */
    @Query("SELECT * FROM vehicles WHERE vehicleId = :vehicleId LIMIT 1") suspend fun vehicleById(vehicleId: String): VehicleEntity?
    @Query("SELECT * FROM vehicles WHERE registrationKey = :registration AND vehicleId <> :excludedVehicleId LIMIT 1")
    suspend fun vehicleByRegistration(registration: String, excludedVehicleId: String = ""): VehicleEntity?

    @Query("SELECT * FROM odometer_readings WHERE deleted = 0 ORDER BY vehicleId, readingAt, readingId")
    fun observeReadings(): Flow<List<OdometerReadingEntity>>

    /**
     * ABORT makes a reused readingId fail instead of overwriting the earlier reading.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertReading(reading: OdometerReadingEntity)
    /**
     * Matched by primary key, so this is also how a reading's fields other than its id are
     * rewritten.
     */
    @Update suspend fun updateReading(reading: OdometerReadingEntity)
    /**
     * Ignores the deleted flag, so a soft-deleted reading is still returned here.
     */
    @Query("SELECT * FROM odometer_readings WHERE readingId = :readingId LIMIT 1") suspend fun readingById(readingId: String): OdometerReadingEntity?
    @Query("SELECT * FROM odometer_readings WHERE vehicleId = :vehicleId AND deleted = 0 ORDER BY readingAt, readingId") suspend fun readingsForVehicle(vehicleId: String): List<OdometerReadingEntity>
    /**
     * The latest CLOSING reading on that accounting date, with ties on recording time broken by
     * the highest readingId. excludedReadingId keeps the reading being edited out of the check.
     */
    @Query("SELECT * FROM odometer_readings WHERE vehicleId = :vehicleId AND accountingDate = :accountingDate AND readingId <> :excludedReadingId AND deleted = 0 ORDER BY readingAt DESC, readingId DESC LIMIT 1")
    suspend fun closingReadingForDate(vehicleId: String, accountingDate: String, excludedReadingId: String = ""): OdometerReadingEntity?
    @Query("UPDATE odometer_readings SET deleted = 1 WHERE readingId = :readingId") suspend fun deleteReading(readingId: String): Int
    /**
     * The report that started at the deleted closing reading is moved to start at
     * previousReadingId, and its updatedAt is set to nowEpochMillis.
     */
    @Query("UPDATE mileage_reports SET previousReadingId = :previousReadingId, updatedAtEpochMillis = :nowEpochMillis WHERE vehicleId = :vehicleId AND previousReadingId = :deletedClosingReadingId")
    suspend fun relinkFollowingReport(vehicleId: String, deletedClosingReadingId: String, previousReadingId: String, nowEpochMillis: Long)
    /**
     * The vehicle's OPENING reading, or null when it has none.
     */
    @Query("SELECT * FROM odometer_readings WHERE vehicleId = :vehicleId AND deleted = 0 ORDER BY readingAt, readingId LIMIT 1") suspend fun openingReading(vehicleId: String): OdometerReadingEntity?
    @Query("SELECT EXISTS(SELECT 1 FROM copied_journeys WHERE startReadingId IN (SELECT readingId FROM odometer_readings WHERE deleted = 0) AND endReadingId IN (SELECT readingId FROM odometer_readings WHERE deleted = 0))") suspend fun hasUnfrozenEndpoints(): Boolean

    /**
     * Every report, ordered by date.
     */
    @Query("SELECT * FROM mileage_reports ORDER BY accountingDate, vehicleId")
    fun observeReports(): Flow<List<MileageReportEntity>>

    /**
     * A duplicate mileageReportId throws rather than replacing the existing report.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertReport(report: MileageReportEntity)
    /**
     * Rewrites every column of the stored report with the same primary key.
     */
    @Update suspend fun updateReport(report: MileageReportEntity)
    /**
     * Soft delete that only sets the flag. The result is the number of rows changed, which is 0
     * for an unknown id.
     */
    @Query("UPDATE mileage_reports SET deleted = 1 WHERE mileageReportId = :mileageReportId") suspend fun deleteReport(mileageReportId: String): Int
    /**
     * Does not check deleted, so this lookup also returns soft-deleted reports.
     */
    @Query("SELECT * FROM mileage_reports WHERE mileageReportId = :mileageReportId LIMIT 1") suspend fun reportById(mileageReportId: String): MileageReportEntity?
    @Query("SELECT * FROM mileage_reports WHERE deleted = 0") suspend fun reports(): List<MileageReportEntity>
    /**
     * Skips deleted reports. With no ORDER BY, the query does not fix which row comes back when
     * several reports share the closing reading.
     */
    @Query("SELECT * FROM mileage_reports WHERE deleted = 0 AND closingReadingId = :closingReadingId LIMIT 1")
    suspend fun reportByClosingReading(closingReadingId: String): MileageReportEntity?
    @Query("SELECT * FROM mileage_reports WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY mileageReportId") suspend fun reportsForExport(vehicleId: String, fromDate: String, toDate: String): List<MileageReportEntity>

    /**
     * The newlines inside the query only format the embedded subquery. The three parameters are
     * consumed by that subquery.
     */
    @Query("SELECT * FROM copied_journeys WHERE mileageReportId IN (\n    $EXPORT_REPORT_IDS\n) ORDER BY activityStartedAt, copiedJourneyId")
    suspend fun copiedJourneysForExport(vehicleId: String, fromDate: String, toDate: String): List<CopiedJourneyEntity>

    /**
     * Members are grouped by journey, then put in roadOrder, so each journey's members come back
     * in sequence.
     */
    @Query("SELECT * FROM copied_journey_members WHERE copiedJourneyId IN (\n    $EXPORT_COPIED_IDS\n) ORDER BY copiedJourneyId, roadOrder")
    suspend fun membersForExport(vehicleId: String, fromDate: String, toDate: String): List<CopiedJourneyMemberEntity>

    /**
     * A direct lookup by primary id with no status filter.
     */
    @Query("SELECT * FROM copied_journeys WHERE copiedJourneyId = :copiedJourneyId LIMIT 1") suspend fun copiedJourneyById(copiedJourneyId: String): CopiedJourneyEntity?
    @Query("SELECT * FROM mileage_activity_states WHERE reportId IN (\n    $EXPORT_REPORT_IDS\n) ORDER BY activityStartedAt, reportId") suspend fun activityStatesForExport(vehicleId: String, fromDate: String, toDate: String): List<MileageActivityStateEntity>
    /**
     * Matches on the reportId column, the name this table uses for the report, unlike the
     * mileageReportId used elsewhere.
     */
    @Query("SELECT * FROM mileage_activity_states WHERE reportId = :mileageReportId LIMIT 1") suspend fun activityStateForReport(mileageReportId: String): MileageActivityStateEntity?

    @Query("SELECT * FROM snapshot_revision_links WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY mileageReportId") suspend fun linksForExport(vehicleId: String, fromDate: String, toDate: String): List<SnapshotRevisionLinkEntity>
    /**
     * Emits all links unfiltered, each time the table changes.
     */
    @Query("SELECT * FROM snapshot_revision_links") fun observeSnapshotRevisionLinks(): Flow<List<SnapshotRevisionLinkEntity>>
    /**
     * Uses the same ordering as the export and the list queries, so a report's journeys keep one
     * sequence across screens and exports.
     */
    @Query("SELECT * FROM copied_journeys WHERE mileageReportId = :mileageReportId ORDER BY activityStartedAt, copiedJourneyId") suspend fun copiedJourneysForReport(mileageReportId: String): List<CopiedJourneyEntity>
    /**
     * Reaches members through their journey's mileageReportId, because members are looked up by
     * copiedJourneyId.
     */
    @Query("SELECT * FROM copied_journey_members WHERE copiedJourneyId IN (SELECT copiedJourneyId FROM copied_journeys WHERE mileageReportId = :mileageReportId) ORDER BY copiedJourneyId, roadOrder") suspend fun copiedJourneyMembersForReport(mileageReportId: String): List<CopiedJourneyMemberEntity>
    /**
     * The SQL is identical to observeCopiedJourneys. This is the one-shot read, and the two should
     * keep the same ordering.
     */
    @Query("SELECT * FROM copied_journeys ORDER BY activityStartedAt, copiedJourneyId") suspend fun copiedJourneys(): List<CopiedJourneyEntity>
    /**
     * The Flow form of copiedJourneys. It re-queries whenever copied_journeys changes.
     */
    @Query("SELECT * FROM copied_journeys ORDER BY activityStartedAt, copiedJourneyId") fun observeCopiedJourneys(): Flow<List<CopiedJourneyEntity>>
    /**
     * The one-shot twin of observeCopiedJourneyMembers, with the same ordering.
     */
    @Query("SELECT * FROM copied_journey_members ORDER BY copiedJourneyId, roadOrder") suspend fun copiedJourneyMembers(): List<CopiedJourneyMemberEntity>
    /**
     * Emits the full member list again on any change to copied_journey_members.
     */
    @Query("SELECT * FROM copied_journey_members ORDER BY copiedJourneyId, roadOrder") fun observeCopiedJourneyMembers(): Flow<List<CopiedJourneyMemberEntity>>
    /**
     * The copied journeys whose endpoint details are not frozen yet (endpointDetailsFrozen = 0).
     */
    @Query("SELECT c.* FROM copied_journeys c LEFT JOIN odometer_readings s ON s.readingId = COALESCE(c.startTripReadingId, c.startReadingId) LEFT JOIN odometer_readings e ON e.readingId = COALESCE(c.endTripReadingId, c.endReadingId) WHERE c.status = 'NEEDS_REVIEW' OR s.readingId IS NULL OR e.readingId IS NULL OR s.deleted = 1 OR e.deleted = 1 OR s.bypassedFlag = 1 OR e.bypassedFlag = 1 OR s.deletedAt IS NOT NULL OR e.deletedAt IS NOT NULL OR (c.startTripReadingId IS NULL AND s.identityKey <> c.startReadingIdentityKey) OR (c.endTripReadingId IS NULL AND e.identityKey <> c.endReadingIdentityKey)")
    suspend fun journeysAwaitingEndpointFreeze(): List<CopiedJourneyEntity>
    /**
     * IGNORE skips a duplicate key and reports it as -1. The returned values are the new row ids,
     * in input order.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertSnapshotRevisionLinks(values: List<SnapshotRevisionLinkEntity>): List<Long>
    /**
     * IGNORE leaves an existing row untouched and returns -1 in its slot. For input [new,
     * duplicate, new], the result is [rowId, -1, rowId], so callers can tell which journeys were
     * actually added.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insertCopiedJourneys(journeys: List<CopiedJourneyEntity>): List<Long>
    /**
     * ABORT makes one conflicting member fail the call. Room runs a list insert in a single
     * transaction, so none of the list is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertCopiedJourneyMembers(members: List<CopiedJourneyMemberEntity>)
    /**
     * Replaces the stored journey's columns by primary key.
     */
    @Update suspend fun updateCopiedJourney(journey: CopiedJourneyEntity)
    /**
     * Manual journeys are ordered by createdAt, with the id breaking ties so the output order is
     * stable.
     */
    @Query("SELECT * FROM manual_journeys WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY createdAt, manualJourneyId") suspend fun manualJourneysForExport(vehicleId: String, fromDate: String, toDate: String): List<ManualJourneyEntity>
    /**
     * Emits every manual journey of every report, not filtered by vehicle.
     */
    @Query("SELECT * FROM manual_journeys ORDER BY createdAt, manualJourneyId") fun observeManualJourneys(): Flow<List<ManualJourneyEntity>>
    /**
     * Same ordering as the export query, for one report.
     */
    @Query("SELECT * FROM manual_journeys WHERE mileageReportId = :mileageReportId ORDER BY createdAt, manualJourneyId") suspend fun manualJourneysForReport(mileageReportId: String): List<ManualJourneyEntity>
    /**
     * Returns null when the id is unknown.
     */
    @Query("SELECT * FROM manual_journeys WHERE manualJourneyId = :manualJourneyId LIMIT 1") suspend fun manualJourneyById(manualJourneyId: String): ManualJourneyEntity?
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insertManualJourney(journey: ManualJourneyEntity)
    /**
     * Matches by primary key. An absent journey is left absent.
     */
    @Update suspend fun updateManualJourney(journey: ManualJourneyEntity)
    /**
     * Hard delete, like readings and reports.
     */
    @Query("DELETE FROM manual_journeys WHERE manualJourneyId = :manualJourneyId") suspend fun deleteManualJourney(manualJourneyId: String): Int

    /**
     * Has no ORDER BY, so callers must not rely on row order.
     */
    @Query("SELECT * FROM mileage_activity_states")
    fun observeActivityStates(): Flow<List<MileageActivityStateEntity>>

    /**
     * Only PENDING candidates are emitted. A candidate whose status changes drops out of the next
     * emission.
     */
    @Query("SELECT * FROM activity_review_candidates WHERE status = 'PENDING' ORDER BY vehicleId, activityStartedAt, reviewCandidateId")
    fun observeReviewCandidates(): Flow<List<ActivityReviewCandidateEntity>>

    /**
     * Emits all overlap rows, including those whose candidates are no longer pending.
     */
    @Query("SELECT * FROM activity_review_candidate_overlaps")
    fun observeReviewCandidateOverlaps(): Flow<List<ActivityReviewCandidateOverlapEntity>>

    /**
     * Checkpoints come back in creation order, with checkpointId breaking ties.
     */
    @Query("SELECT * FROM activity_review_checkpoints ORDER BY createdAt, checkpointId")
    fun observeReviewCheckpoints(): Flow<List<ActivityReviewCheckpointEntity>>

    /**
     * Returns the candidate whatever its status.
     */
    @Query("SELECT * FROM activity_review_candidates WHERE reviewCandidateId = :reviewCandidateId LIMIT 1")
    suspend fun reviewCandidateById(reviewCandidateId: String): ActivityReviewCandidateEntity?

    @Query("SELECT * FROM activity_review_candidates WHERE mileageReportId = :mileageReportId")
    suspend fun reviewCandidatesForReport(mileageReportId: String): List<ActivityReviewCandidateEntity>

    /**
     * Counts only PENDING candidates of the exported reports, and returns 0 when there are none.
     */
    @Query("SELECT COUNT(*) FROM activity_review_candidates WHERE status = 'PENDING' AND mileageReportId IN ($EXPORT_REPORT_IDS)")
    suspend fun pendingCandidateCount(vehicleId: String, fromDate: String, toDate: String): Int

    /**
     * A duplicate checkpointId throws instead of overwriting.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertReviewCheckpoint(checkpoint: ActivityReviewCheckpointEntity)

    /**
     * Writes the candidate's current fields, such as a new status, over the stored row.
     */
    @Update
    suspend fun updateReviewCandidate(candidate: ActivityReviewCandidateEntity)

    /**
     * Sets isCurrent to false on every candidate of the report; decisions stay as they are.
     */
    @Query("""
        UPDATE activity_review_candidates
            SET staleReasonCode = 'REPORT_SNAPSHOT_SUPERSEDED'
        WHERE mileageReportId = :mileageReportId
            AND status NOT IN ('REPLACED', 'IGNORED')
    """)
    /**
     * The SQL writes only staleReasonCode, setting it to 'REPORT_SNAPSHOT_SUPERSEDED' on the
     * report's candidates whose status is neither REPLACED nor IGNORED. It returns how many rows
     * changed.
     */
    suspend fun markReviewCandidatesNotCurrent(mileageReportId: String): Int

    /**
     * Matches only rows where the candidate is reviewCandidateId. Rows naming it as
     * overlappingCandidateId are not returned.
     */
    @Query("SELECT * FROM activity_review_candidate_overlaps WHERE reviewCandidateId = :reviewCandidateId")
    suspend fun overlapsForCandidate(reviewCandidateId: String): List<ActivityReviewCandidateOverlapEntity>

    /**
     * An overlap is exported when its candidate or its historical copied journey belongs to an
     * exported report.
     */
    @Query("SELECT * FROM activity_review_candidate_overlaps WHERE reviewCandidateId IN (SELECT reviewCandidateId FROM activity_review_candidates WHERE mileageReportId IN ($EXPORT_REPORT_IDS)) OR overlappingCandidateId IN (SELECT reviewCandidateId FROM activity_review_candidates WHERE mileageReportId IN ($EXPORT_REPORT_IDS)) ORDER BY reviewCandidateId, overlappingCandidateId")
    suspend fun overlapsForExport(vehicleId: String, fromDate: String, toDate: String): List<ActivityReviewCandidateOverlapEntity>

    /**
     * Covers candidates of every status, unlike pendingCandidateCount.
     */
    @Query("SELECT * FROM activity_review_candidates WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY activityStartedAt, reviewCandidateId")
    suspend fun candidatesForExport(vehicleId: String, fromDate: String, toDate: String): List<ActivityReviewCandidateEntity>

    /**
     * Uses the creation order shared with observeReviewCheckpoints.
     */
    @Query("SELECT * FROM activity_review_checkpoints WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY createdAt, checkpointId")
    suspend fun checkpointsForExport(vehicleId: String, fromDate: String, toDate: String): List<ActivityReviewCheckpointEntity>

    /**
     * Returns null when no checkpoint has this id.
     */
    @Query("SELECT * FROM activity_review_checkpoints WHERE checkpointId = :checkpointId LIMIT 1")
    suspend fun reviewCheckpointById(checkpointId: String): ActivityReviewCheckpointEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCandidateOverlaps(values: List<ActivityReviewCandidateOverlapEntity>): List<Long>

    /**
     * REPLACE deletes any row with the same primary key, then inserts this one. This keeps one
     * state row per key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertActivityState(state: MileageActivityStateEntity)

    /**
     * A candidate re-upserted under its stored id replaces the old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReviewCandidate(candidate: ActivityReviewCandidateEntity)

    /**
     * Removes the overlap rows of this candidate.
     */
    @Query("DELETE FROM activity_review_candidate_overlaps WHERE reviewCandidateId = :reviewCandidateId")
    suspend fun deleteCandidateOverlaps(reviewCandidateId: String): Int
}
