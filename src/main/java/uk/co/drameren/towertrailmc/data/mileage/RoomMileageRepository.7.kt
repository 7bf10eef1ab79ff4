package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.time.LocalDate
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateBatch
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

class RoomMileageRepository(
    private val database: MileageDatabase,
    private val nowEpochMillis: () -> Long,
    private val newId: () -> String,
) {
    private val dao: MileageDao = database.mileageDao()

    private suspend fun recordComparisonUnavailable(
        report: MileageReportEntity,
        message: String,
    ): MileageWriteResult {
        // Read once so the checkpoint and the activity state carry the same timestamp.
        val checkedAt = nowEpochMillis()
        // Computed before the transaction opens. A malformed accountingDate throws here, before
        // anything is written.
        val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
        database.withTransaction {
            // Fails with IllegalStateException if the report has no activity state. The
            // transaction then rolls back, so no checkpoint is left without a matching state
            // update.
            val state = checkNotNull(dao.activityStateForReport(report.mileageReportId))
            // The journeys are read inside the same transaction as the writes, so the stored
            // counts match the rows at the moment of the check.
            val copied = dao.copiedJourneysForReport(report.mileageReportId)
            val manual = dao.observeManualJourneysForReport(report.mileageReportId)
            dao.insertReviewCheckpoint(
                ActivityReviewCheckpointEntity(
                    checkpointId = newId(),
                    reportId = report.mileageReportId,
                    checkedAtEpochMillis = checkedAt,
                    accountingWindowStartEpochMillis = window.start.toEpochMilli(),
                    accountingWindowEndEpochMillis = window.endExclusive.toEpochMilli(),
                    candidateSetFingerprint = null,
                    generationRunId = null,
                    generationPublishedAtEpochMillis = null,
                    rulesetId = null,
                    rulesetVersion = null,
                    configSnapshotHash = null,
                    matchingSnapshotFingerprint = null,
                    activePackageSnapshot = null,
                    personalDatasetSnapshot = null,
                    includedJourneyCountAtCheckpoint = copied.count { it.reviewState == "INCLUDED" },
                    ignoredJourneyCountAtCheckpoint = copied.count { it.reviewState == "IGNORED" },
                    deletedManualJourneyCountAtCheckpoint = manual.size,
                    outcome = "UNAVAILABLE",
                    generationAvailable = false,
                    evidenceUnavailable = state.unresolvedEvidenceCount > 0,
                ),
            )
            // The stored error message is capped at 2,000 characters.
            dao.upsertActivityState(
                state.copy(
                    lastCheckedAtEpochMillis = checkedAt,
                    reviewOutcome = "UNAVAILABLE",
                    errorMessage = message.take(2_000),
                    errorAt = checkedAt,
                ),
            )
        }
        // The failed comparison is stored as an UNAVAILABLE outcome, not returned, so the caller
        // still gets Success.
        return MileageWriteResult.Success(report.mileageReportId)
    }

    /**
     * Copies every generation field from the batch and always sets generationAvailable to true.
     * The unavailable path leaves these fields null instead.
     */
    @Suppress("LongParameterList")
    private fun comparisonCheckpoint(
        checkpointId: String,
        report: MileageReportEntity,
        checkedAt: Long,
        start: Long,
        end: Long,
        result: ActivityCandidateBatch,
        candidateSetFingerprint: String,
        copied: List<CopiedJourneyEntity>,
        manual: List<ManualJourneyEntity>,
        outcome: String,
        unresolved: Boolean,
    ): ActivityReviewCheckpointEntity = ActivityReviewCheckpointEntity(
        checkpointId = checkpointId,
        reportId = report.mileageReportId,
        checkedAtEpochMillis = checkedAt,
        accountingWindowStartEpochMillis = start,
        accountingWindowEndEpochMillis = end,
        candidateSetFingerprint = candidateSetFingerprint,
        generationRunId = result.generation.runId,
        generationPublishedAtEpochMillis = result.generation.publishedAtEpochMillis,
        rulesetId = result.generation.rulesetId,
        rulesetVersion = result.generation.rulesetVersion,
        configSnapshotHash = result.generation.configSnapshotHash,
        matchingSnapshotFingerprint = result.generation.matchingSnapshotFingerprint,
        activePackageSnapshot = result.generation.activePackageSnapshot,
        personalDatasetSnapshot = result.generation.personalDatasetSnapshot,
        includedJourneyCountAtCheckpoint = copied.count { it.reviewState == "INCLUDED" },
        ignoredJourneyCountAtCheckpoint = copied.count { it.reviewState == "IGNORED" },
        deletedManualJourneyCountAtCheckpoint = manual.size,
        outcome = outcome,
        generationAvailable = true,
        evidenceUnavailable = unresolved,
    )

    /**
     * Order matters: the combined case must be tested first, or hasNew alone would claim it.
     */
    private fun comparisonOutcome(hasNew: Boolean, hasRevised: Boolean): String = when {
        hasNew && hasRevised -> "NEW_AND_REVISED_ACTIVITY"
        hasNew -> "NEW_ACTIVITY"
        hasRevised -> "REVISED_ACTIVITY"
        else -> "NO_CHANGE"
    }

    /**
     * The whole deletion runs in one Room transaction, so a failure part way leaves no partial
     * changes.
     */
    suspend fun deleteClosingReading(readingId: String, confirmed: Boolean = false): MileageWriteResult = writeSafely {
        database.withTransaction { deleteClosingReadingTransaction(readingId, confirmed) }
    }

}
