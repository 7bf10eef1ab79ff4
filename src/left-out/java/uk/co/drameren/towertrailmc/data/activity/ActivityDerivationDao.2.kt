/*
 * Room data access for derivation runs, their checkpoints and the journeys, travel stops and
 * segment inputs each run produces. Rows are stored and deleted per runId, while the current
 * queries combine rows from several runs: each derived row is taken from the newest published
 * complete run whose scope covers it. publishForMigration inserts a run and marks it published
 * inside one transaction.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * The alias derived must stay, because EFFECTIVE_GENERATION refers to derived.runId and
 * derived.startTimeEpochMillis.
 */
private const val CURRENT_JOURNEYS =
    "SELECT derived.* FROM smart_journeys derived $EFFECTIVE_GENERATION"

private const val CURRENT_TRAVEL_STOPS =
    "SELECT derived.* FROM travel_stop_entries derived $EFFECTIVE_GENERATION"

/**
 * A row passes only if its run is complete and published and no later published complete run
 * replaces it. Later means a greater publishedAtEpochMillis, or the same time with a greater
 * runId. A FULL_HISTORY run replaces all older rows, while a MILEAGE_WINDOW run replaces only rows
 * starting in [scopeStart, scopeEndExclusive). Example: A is FULL_HISTORY published at 100, and B
 * is a window [10,20) published at 200. A's row starting at 15 is hidden, and its row starting at
 * 25 stays.
 */
private const val EFFECTIVE_GENERATION =
    """
    JOIN derivation_runs run ON run.runId = derived.runId
    WHERE run.status = 'COMPLETE'
      AND run.publicationState = 'PUBLISHED'
      AND NOT EXISTS (
          SELECT 1 FROM derivation_runs newer
          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'
            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR
                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))
            AND (newer.scopeKind = 'FULL_HISTORY' OR
                 (newer.scopeKind = 'MILEAGE_WINDOW'
                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis
                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))
      )
"""

@Dao
interface ActivityDerivationDao {
    @Query("SELECT * FROM derivation_runs WHERE runId = :runId")
    suspend fun getRun(runId: String): ActivityDerivationRunEntity?

    @Query(
        """
        SELECT * FROM derivation_runs
        WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
        ORDER BY publishedAtEpochMillis DESC, runId DESC LIMIT 1
    """
    )
    /**
     * Ties are broken the same way as in EFFECTIVE_GENERATION, so this returns the run that no
     * other published run outranks.
     */
    suspend fun getLatestCompletedRun(): ActivityDerivationRunEntity?

    @Query("SELECT * FROM derivation_checkpoints WHERE runId = :runId")
    suspend fun getCheckpoint(runId: String): ActivityDerivationCheckpointEntity?

    @Query(
        """
        SELECT * FROM derivation_checkpoints
        WHERE status IN ('STARTED', 'FAILED')
        ORDER BY updatedAtEpochMillis DESC LIMIT 1
    """
    )
    /**
     * Picks the most recently updated unfinished or failed checkpoint, or null if there is none.
     */
    suspend fun getResumableCheckpoint(): ActivityDerivationCheckpointEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRun(run: ActivityDerivationRunEntity): Long

    /**
     * Matches by primary key and returns the number of rows changed, so 0 when the run is absent.
     */
    @Update
    suspend fun updateRun(run: ActivityDerivationRunEntity): Int

    /**
     * With IGNORE, a duplicate key returns -1 instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCheckpoint(checkpoint: ActivityDerivationCheckpointEntity): Long

    @Update
    suspend fun updateCheckpoint(checkpoint: ActivityDerivationCheckpointEntity): Int

    @Query("SELECT * FROM smart_journeys WHERE runId = :runId ORDER BY journeyId")
    suspend fun getJourneys(runId: String): List<DerivedJourney>

    @Query("SELECT * FROM travel_stop_entries WHERE runId = :runId")
    suspend fun getTravelStops(runId: String): List<DerivedTravelStopEntry>

    @Query("SELECT * FROM derived_segment_inputs WHERE runId = :runId ORDER BY segmentId")
    suspend fun getSegmentInputs(runId: String): List<DerivedSegmentInput>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertJourneys(rows: List<DerivedJourney>): List<Long>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTravelStops(rows: List<DerivedTravelStopEntry>): List<Long>

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertSegmentInputs(rows: List<DerivedSegmentInput>): List<Long>

    /**
     * Removes only this run's rows and returns how many were deleted.
     */
    @Query("DELETE FROM smart_journeys WHERE runId = :runId")
    suspend fun deleteJourneys(runId: String): Int

    @Query("DELETE FROM travel_stop_entries WHERE runId = :runId")
    suspend fun deleteTravelStops(runId: String): Int

    @Query("DELETE FROM derived_segment_inputs WHERE runId = :runId")
    suspend fun deleteSegmentInputs(runId: String): Int

    /**
     * The Flow emits again whenever the queried tables change.
     */
    @Query("SELECT EXISTS($CURRENT_JOURNEYS)")
    fun observeCurrentDerivationPresent(): Flow<Boolean>

    @Query("SELECT EXISTS($CURRENT_JOURNEYS)")
    suspend fun hasCurrentDerivation(): Boolean

    @Query("$CURRENT_JOURNEYS ORDER BY derived.startTimeEpochMillis, derived.journeyId")
    suspend fun getCurrentJourneys(): List<DerivedJourney>

    /**
     * Stops starting at the same time are ordered by source.
     */
    @Query("$CURRENT_TRAVEL_STOPS ORDER BY derived.startTimeEpochMillis, derived.source")
    suspend fun getCurrentTravelStops(): List<DerivedTravelStopEntry>

    @Transaction
    suspend fun publishForMigration(run: ActivityDerivationRunEntity): Long {
        // If runId already exists, the insert is skipped with -1, and the update below still
        // overwrites the stored row with this run's fields.
        val insertedRunId = insertRun(run)
        // The same instant is used for both the publication time and the update time.
        val publishedAt = Instant.now().toEpochMilli()
        val rows = updateRun(
            run.copy(
                publicationState = ActivityDerivationPublicationState.PUBLISHED,
                publishedAtEpochMillis = publishedAt,
                updatedAtEpochMillis = publishedAt
            )
        )
        // Failing here throws, which rolls back the insert as well.
        check(rows == 1) { "Activity derivation run was not found for publication: ${run.runId}" }
        return insertedRunId
    }
}
