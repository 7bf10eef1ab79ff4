/*
 * Room data-access interface for the activity pipeline. Raw transitions and their location
 * evidence come in through ABORT inserts. Derivation runs and their travel/stop entries, smart
 * journeys and membership rows are written per run, and run rows move between publication states
 * through UPDATE queries. Reads sort by time and then by an id, so rows with equal timestamps come
 * back in a stable order. Every start/end window is half-open: start inclusive, end exclusive.
 * Flow-returning queries re-emit after Room sees a write to any table they read, and
 * observeStaleness joins the run table against each input table.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityDerivationDao {
    /**
     * Re-emits the full list after any change to raw_activity_transitions. eventId orders events
     * that share a timestamp.
     */
    @Query("SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis ASC, eventId ASC")
    fun observeRawTransitions(): Flow<List<RawActivityTransitionEntity>>

    @Query("SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis ASC, eventId ASC")
    suspend fun rawTransitions(): List<RawActivityTransitionEntity>

    /**
     * ingestionIdentity is unique-indexed, so at most one row can match, and the result is null
     * when none does. Checking here first avoids the exception that insertRawTransition's ABORT
     * strategy raises on a duplicate.
     */
    @Query("SELECT * FROM raw_activity_transitions WHERE ingestionIdentity = :identity LIMIT 1")
    suspend fun rawTransitionByIngestionIdentity(identity: String): RawActivityTransitionEntity?

    @Query("SELECT * FROM raw_activity_transitions WHERE eventTimeEpochMillis >= :start AND eventTimeEpochMillis < :end ORDER BY eventTimeEpochMillis ASC, eventId ASC")
    suspend fun rawTransitionsInWindow(start: Long, end: Long): List<RawActivityTransitionEntity>

    @Query("SELECT * FROM activity_location_evidence ORDER BY attemptedAtEpochMillis ASC, evidenceId ASC")
    suspend fun locationEvidence(): List<ActivityLocationEvidenceEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM activity_location_evidence WHERE evidenceId = :evidenceId")
    suspend fun locationEvidenceById(evidenceId: String): ActivityLocationEvidenceEntity?

    @Query(
        """SELECT evidence.* FROM activity_location_evidence evidence
INNER JOIN raw_activity_transitions event ON event.eventId = evidence.eventId
WHERE event.eventTimeEpochMillis >= :start AND event.eventTimeEpochMillis < :end
ORDER BY evidence.attemptedAtEpochMillis ASC, evidence.evidenceId ASC"""
    )
    /**
     * The window is tested on the parent transition's eventTimeEpochMillis, not on the evidence's
     * own times. Evidence attempted after the window end is still returned if its event lies
     * inside [start, end).
     */
    suspend fun evidenceForEventsInWindow(start: Long, end: Long): List<ActivityLocationEvidenceEntity>

    /**
     * Returns entries of every run, with no runId or publication filter.
     */
    @Query("SELECT * FROM travel_stop_entries ORDER BY startTimeEpochMillis ASC, derivedEntryId ASC")
    fun observeCurrentTravelStops(): Flow<List<TravelStopEntryEntity>>

    @Query("SELECT * FROM travel_stop_entries ORDER BY startTimeEpochMillis ASC, derivedEntryId ASC")
    suspend fun travelStops(): List<TravelStopEntryEntity>

    /**
     * Only the start time is tested. An entry that starts just before the window and ends inside
     * it is excluded.
     */
    @Query("SELECT * FROM travel_stop_entries WHERE startTimeEpochMillis >= :start AND startTimeEpochMillis < :end ORDER BY startTimeEpochMillis ASC, derivedEntryId ASC")
    suspend fun currentTravelStopsInWindow(start: Long, end: Long): List<TravelStopEntryEntity>

    @Query("SELECT * FROM smart_journeys ORDER BY startTimeEpochMillis ASC, smartJourneyId ASC")
    fun observeCurrentSmartJourneys(): Flow<List<SmartJourneyEntity>>

    @Query("SELECT * FROM smart_journeys ORDER BY startTimeEpochMillis ASC, smartJourneyId ASC")
    suspend fun smartJourneys(): List<SmartJourneyEntity>

    @Query("SELECT * FROM smart_journeys WHERE startTimeEpochMillis >= :start AND startTimeEpochMillis < :end ORDER BY startTimeEpochMillis ASC, smartJourneyId ASC")
    suspend fun currentSmartJourneysInWindow(start: Long, end: Long): List<SmartJourneyEntity>

    /**
     * Same half-open start-time window as currentSmartJourneysInWindow, restricted to one run.
     */
    @Query("SELECT * FROM smart_journeys WHERE runId = :runId AND startTimeEpochMillis >= :startEpochMillis AND startTimeEpochMillis < :endExclusiveEpochMillis ORDER BY startTimeEpochMillis ASC, smartJourneyId ASC")
    suspend fun smartJourneysForRunWindow(
        runId: String,
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long
    ): List<SmartJourneyEntity>

    @Query(
        """SELECT membership.* FROM smart_journey_membership membership
INNER JOIN smart_journeys journey
    ON journey.runId = membership.runId AND journey.smartJourneyId = membership.smartJourneyId
WHERE membership.runId = :runId
AND journey.startTimeEpochMillis >= :start
AND journey.startTimeEpochMillis < :end
ORDER BY journey.startTimeEpochMillis ASC, membership.smartJourneyId ASC, membership.sequenceIndex ASC"""
    )
    /**
     * The window is tested on the joined journey's start time. Rows come grouped per journey in
     * journey-start order, with members in sequenceIndex order.
     */
    suspend fun membersForRunWindow(runId: String, start: Long, end: Long): List<PublishedJourneyMember>

    /** Supersedes every published complete run. */
    @Query("UPDATE derivation_runs SET publicationState = 'SUPERSEDED' WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'")
    suspend fun supersedeAllPublishedRuns(): Int

    /** Supersedes only published complete runs that have a journey overlapping the window. */
    @Query(
        """UPDATE derivation_runs
SET publicationState = 'SUPERSEDED'
WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
AND EXISTS (
    SELECT 1 FROM smart_journeys journey
    WHERE journey.runId = derivation_runs.runId
    AND journey.startTimeEpochMillis < :endExclusiveEpochMillis
    AND (journey.endTimeEpochMillis + 21600000) >= :startEpochMillis
)"""
    )
    /**
     * The overlap test extends each journey's end by 21600000 ms. Example: the window starts at
     * 1_000_000_000 and a journey ended at 990_000_000; 990_000_000 + 21_600_000 = 1_011_600_000
     * is at least the start, so its run is superseded. The whole run is superseded, not just the
     * overlapping journeys, and the return value is the number of runs updated.
     */
    suspend fun supersedePublishedWindow(startEpochMillis: Long, endExclusiveEpochMillis: Long): Int

    /** Newest published complete run whose journeys cover every raw event in the window. */
    @Query(
        """SELECT * FROM derivation_runs run
WHERE run.status = 'COMPLETE'
AND run.publicationState = 'PUBLISHED'
AND EXISTS (
    SELECT 1 FROM smart_journeys journey
    WHERE journey.runId = run.runId
    AND journey.startTimeEpochMillis >= :startEpochMillis
    AND journey.startTimeEpochMillis < :endExclusiveEpochMillis
)
AND NOT EXISTS (
    SELECT 1 FROM raw_activity_transitions event
    WHERE event.eventTimeEpochMillis >= :startEpochMillis
    AND event.eventTimeEpochMillis < :endExclusiveEpochMillis
    AND NOT EXISTS (
        SELECT 1 FROM smart_journeys journey
        WHERE journey.runId = run.runId
        AND event.eventTimeEpochMillis >= journey.startTimeEpochMillis
        AND event.eventTimeEpochMillis < (journey.endTimeEpochMillis + 21600000)
    )
)
AND NOT EXISTS (
    SELECT 1 FROM raw_activity_transitions event
    INNER JOIN activity_location_evidence evidence ON evidence.eventId = event.eventId
    WHERE evidence.capturedTimeEpochMillis IS NULL
    AND event.eventTimeEpochMillis >= :startEpochMillis
    AND event.eventTimeEpochMillis < :endExclusiveEpochMillis
    AND event.eventTimeEpochMillis >= run.startedAtEpochMillis
    AND NOT EXISTS (
        SELECT 1 FROM smart_journeys journey
        WHERE journey.runId = run.runId
        AND event.eventTimeEpochMillis >= journey.startTimeEpochMillis
        AND event.eventTimeEpochMillis < (journey.endTimeEpochMillis + 21600000)
    )
)
ORDER BY run.completedAtEpochMillis DESC, run.runId DESC
LIMIT 1"""
    )
    /**
     * A run qualifies only if it has a journey starting inside the window and every raw event in
     * the window falls in one of its journeys. An event counts as inside a journey from the
     * journey's start up to 21600000 ms past its end. Example: an event at 5_000 and a journey
     * spanning 1_000 to 2_000 is covered, since 5_000 < 2_000 + 21_600_000. Among qualifying runs,
     * the latest completion wins, then the larger runId.
     */
    suspend fun latestApplicablePublishedRun(
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long
    ): DerivationRunEntity?

    /** Marks the run stale only while it is complete and published. */
    @Query(
        """UPDATE derivation_runs
SET isStale = 1, staleReason = :reason
WHERE runId = :runId AND status = 'COMPLETE' AND publicationState = 'PUBLISHED'"""
    )
    /**
     * runId is the primary key, so this returns 1 when the run was marked and 0 when it is
     * missing, incomplete or not published.
     */
    suspend fun markRunStale(runId: String, reason: String): Int

    /** Marks every complete, published run stale. */
    @Query(
        """UPDATE derivation_runs
SET isStale = 1, staleReason = :reason
WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'"""
    )
    /**
     * Returns the number of runs marked.
     */
    suspend fun markCompletedRunsStale(reason: String): Int

    @Query(
        """UPDATE derivation_runs
SET status = :status, completedAtEpochMillis = :completedAtEpochMillis, errorMessage = :errorMessage
WHERE runId = :runId"""
    )
    /**
     * Sets status, completion time and error only. publicationState and publishedAtEpochMillis are
     * left untouched.
     */
    suspend fun finishRun(runId: String, status: String, completedAtEpochMillis: Long, errorMessage: String?): Int

    @Query(
        """UPDATE derivation_runs
SET status = 'COMPLETE',
    completedAtEpochMillis = :completedAtEpochMillis,
    publicationState = 'PUBLISHED',
    publishedAtEpochMillis = :completedAtEpochMillis
WHERE runId = :runId"""
    )
    /**
     * Sets COMPLETE and PUBLISHED in one UPDATE, with publishedAtEpochMillis equal to the
     * completion time. Other published runs are not superseded here; that is done by
     * supersedeAllPublishedRuns or supersedePublishedWindow.
     */
    suspend fun publishRun(runId: String, completedAtEpochMillis: Long): Int

    /**
     * Membership of every run, grouped by run and then by journey, with members in sequence order.
     */
    @Query("SELECT * FROM smart_journey_membership ORDER BY runId ASC, smartJourneyId ASC, sequenceIndex ASC, derivedEntryId ASC")
    fun observeMembership(): Flow<List<SmartJourneyMembershipEntity>>

    @Query("SELECT * FROM smart_journey_membership ORDER BY runId ASC, smartJourneyId ASC, sequenceIndex ASC, derivedEntryId ASC")
    suspend fun membership(): List<SmartJourneyMembershipEntity>

    /**
     * Only published runs count. Ties on completion time go to the larger runId.
     */
    @Query("SELECT * FROM derivation_runs WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED' ORDER BY completedAtEpochMillis DESC, runId DESC LIMIT 1")
    suspend fun latestCompleteRun(): DerivationRunEntity?

    @Query("SELECT * FROM derivation_runs ORDER BY startedAtEpochMillis ASC")
    suspend fun derivationRuns(): List<DerivationRunEntity>

    @Query("SELECT * FROM derivation_runs WHERE runId IN (:ids)")
    suspend fun derivationRunsById(ids: List<String>): List<DerivationRunEntity>

    /**
     * ABORT throws on a duplicate eventId or ingestionIdentity and leaves the existing row
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRawTransition(value: RawActivityTransitionEntity)

    /**
     * While foreign keys are enforced, this fails if eventId has no matching raw transition.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertLocationEvidence(value: ActivityLocationEvidenceEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertDerivationRun(value: DerivationRunEntity)

    /**
     * Room inserts the list inside one transaction, so a conflicting row throws and none of the
     * batch is kept.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTravelStops(values: List<TravelStopEntryEntity>)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSmartJourneys(values: List<SmartJourneyEntity>)

    /**
     * While foreign keys are enforced, each row needs its journey and its entry already stored
     * under the same runId.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMembership(values: List<SmartJourneyMembershipEntity>)

    /**
     * REPLACE deletes and reinserts the row with the same stateKey.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProcessingState(value: ActivityProcessingStateEntity)

    /** Emits true when any run is stale or a published run's inputs changed after it started. */
    @Query(
        """SELECT EXISTS(SELECT 1 FROM derivation_runs run WHERE run.isStale = 1 OR (
    (run.status = 'COMPLETE' AND run.publicationState = 'PUBLISHED') AND (
        EXISTS(SELECT 1 FROM raw_activity_transitions event WHERE event.createdAtEpochMillis > run.startedAtEpochMillis)
        OR EXISTS(
            SELECT 1 FROM activity_location_evidence evidence
            INNER JOIN raw_activity_transitions event ON event.eventId = evidence.eventId
            WHERE evidence.attemptedAtEpochMillis > run.startedAtEpochMillis
            OR event.callbackBatchId IN (run.runId, 'rebuild-' || run.runId)
        )
        OR EXISTS(SELECT 1 FROM private_dataset dataset WHERE dataset.storageState = 'SAVED'
            AND dataset.modifiedAtEpochMillis > run.startedAtEpochMillis)
        OR EXISTS(SELECT 1 FROM location_package_registry package WHERE package.isActive = 1 AND (
            run.activePackageSnapshot NOT LIKE ('%' || package.packageId || '=' || package.packageVersion || ':' || package.rowsSha256 || '%')
        ))
        OR EXISTS(
            SELECT 1 FROM location_package_registry missing
            WHERE missing.isActive = 1
            AND run.activePackageSnapshot NOT LIKE ('%' || missing.packageId || '=%')
        )
        OR EXISTS(
            SELECT 1 FROM location_package_registry removed
            WHERE removed.isActive = 0
            AND run.activePackageSnapshot LIKE ('%' || removed.packageId || '=%')
        )
    )
))"""
    )
    /**
     * True when any run has isStale set, or a complete published run has newer input. Newer input
     * means a transition created after the run started, or evidence attempted after it started or
     * whose event has callbackBatchId runId or 'rebuild-'+runId. A SAVED dataset modified after
     * the start also counts. Package checks substring-match activePackageSnapshot. Example: a
     * snapshot containing 'p=1:h' goes stale when active package p moves to version 2, when an
     * active package q is absent, or when inactive p is still listed.
     */
    fun observeStaleness(): Flow<Boolean>

}
