package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind

class RoomMileageRepository(
    private val database: MileageDatabase,
    private val dao: MileageDao,
    private val clock: Clock,
    private val newId: () -> String,
    private val preferenceProvider: suspend () -> MileagePreference = { MileagePreference() },
) : MileageRepository {
    // The read and the upsert run in one transaction, so the attempt count is not lost between
    // them.
    private suspend fun recordUnavailable(report: MileageReportEntity, attemptedAt: Long, message: String) = database.withTransaction {
        // If the report no longer exists, nothing is recorded and no state row is created.
        dao.reportById(report.mileageReportId) ?: return@withTransaction
        val existing = dao.activityStateForReport(report.mileageReportId)
        // Earlier review and comparison fields are kept. Only the status, message and attempt
        // fields change, so a first failure stores attemptCount 1.
        dao.upsertActivityState(MileageActivityStateEntity(
            mileageReportId = report.mileageReportId,
            status = "UNAVAILABLE",
            diagnosticMessage = message.take(2000),
            activityRunId = existing?.activityRunId,
            activityPublishedAtEpochMillis = existing?.activityPublishedAtEpochMillis,
            candidateSetFingerprint = existing?.candidateSetFingerprint,
            candidateCount = existing?.candidateCount,
            includedCountAtReview = existing?.includedCountAtReview,
            ignoredCountAtReview = existing?.ignoredCountAtReview,
            manualCountAtReview = existing?.manualCountAtReview,
            attemptCount = (existing?.attemptCount ?: 0) + 1,
            lastAttemptAtEpochMillis = attemptedAt,
            reviewedAtEpochMillis = existing?.reviewedAtEpochMillis,
            updatedAtEpochMillis = attemptedAt,
            comparisonStatus = existing?.comparisonStatus ?: "NOT_CHECKED",
            comparisonMessage = existing?.comparisonMessage,
            comparisonCheckedAtEpochMillis = existing?.comparisonCheckedAtEpochMillis,
            hasNewActivity = existing?.hasNewActivity ?: false,
            hasRevisedActivity = existing?.hasRevisedActivity ?: false,
            unresolvedEvidenceCount = existing?.unresolvedEvidenceCount ?: 0,
            latestCheckpointId = existing?.latestCheckpointId,
        ))
    }

    private suspend fun updateClosingReport(closing: OdometerReading, previousReadingId: String, now: Long) {
        val existing = dao.reportByClosingReading(closing.readingId)
        if (existing == null) {
            // A new report uses now as both its created and updated time.
            dao.insertReport(MileageReportEntity(newId(), closing.vehicleId, closing.accountingDate.toString(), previousReadingId, closing.readingId, now, now, null, null))
        } else dao.updateReport(existing.copy(previousReadingId = previousReadingId, updatedAtEpochMillis = now))
    }

    private fun neighboursFor(proposed: OdometerReading, others: List<OdometerReading>): Pair<OdometerReading?, OdometerReading?> {
        val ordered = (others + proposed).sortedWith(readingComparator)
        // The readings are matched by readingId. Either neighbour is null when the proposed
        // reading sorts first or last.
        val index = ordered.indexOfFirst { it.readingId == proposed.readingId }
        return ordered.getOrNull(index - 1) to ordered.getOrNull(index + 1)
    }

    private suspend fun writeSafely(block: suspend () -> MileageWriteResult): MileageWriteResult = try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        MileageWriteResult.Failure("The change could not be saved. Existing mileage data was preserved.")
    }

    private companion object {
        // Orders by accounting date, then opening readings before closing ones, then by recording time.
        val readingComparator: Comparator<OdometerReading> = compareBy<OdometerReading>(
            { it.accountingDate },
            { if (it.kind == ReadingKind.OPENING) 0 else 1 },
            { it.recordedAtEpochMillis },
        )
    }
}
