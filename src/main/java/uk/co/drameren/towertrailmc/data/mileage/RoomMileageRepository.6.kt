package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.time.LocalDate
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateResult
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateSource
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

class RoomMileageRepository private constructor(
    private val database: MileageDatabase,
    private val activityRepository: ActivityCandidateSource?,
    private val nowEpochMillis: () -> Long
) : MileageRepository {
    private val dao = database.mileageDao()

    private suspend fun copyReviewCandidate(reviewCandidateId: String, revised: Boolean): MileageWriteResult {
        val stored = dao.reviewCandidateById(reviewCandidateId)
            ?: return MileageWriteResult.Failure("Activity review item no longer exists.")
        val expectedKind = if (revised) ActivityReviewCandidateKind.REVISED else ActivityReviewCandidateKind.NEW
        if (stored.kind != expectedKind.name || stored.decision != "PENDING" || !stored.isCurrent) {
            return MileageWriteResult.Failure("Refresh the Activity comparison before applying this item.")
        }
        val report = dao.reportById(stored.mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        val source = activityRepository ?: return MileageWriteResult.Failure("Activity comparison is unavailable.")
        val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
        val candidates = source.candidatesForMileageWindow(window.start.toEpochMilli(), window.endExclusive.toEpochMilli(), false) as? ActivityCandidateResult.Available
            ?: return MileageWriteResult.Failure("Activity changed or became unavailable. Refresh the comparison.")
        // Matching on both the journey id and its fingerprint rejects a journey that was edited
        // after the comparison was built.
        val currentTransfer = candidates.batch.journeys.firstOrNull {
            it.smartJourneyId == stored.sourceSmartJourneyId && it.sourceFingerprint == stored.sourceFingerprint
        } ?: return MileageWriteResult.Failure("Activity changed. Refresh the comparison before applying it.")
        // The checks above ran outside the transaction, so the same rules are checked again inside
        // it. The candidate could have been decided or replaced while the Activity source was
        // being queried.
        return writeSafely {
            database.withTransaction {
                val activeReport = dao.reportById(report.id) ?: error("Mileage report disappeared.")
                val candidate = dao.reviewCandidateById(reviewCandidateId) ?: error("Activity review item disappeared.")
                // A failed check throws inside the transaction, so Room rolls it back and neither
                // the journey nor the decision is written.
                check(candidate.kind == (if (revised) ActivityReviewCandidateKind.REVISED else ActivityReviewCandidateKind.NEW).name)
                check(candidate.decision == "PENDING")
                check(candidate.isCurrent)
                val now = nowEpochMillis()
                val journey = currentTransfer.copy(
                    mileageReportId = activeReport.id,
                    reportRevision = when (activeReport.status) {
                        MileageReportStatus.SUBMITTED -> 2
                        MileageReportStatus.AMENDED -> activeReport.currentRevision + 1
                        else -> activeReport.currentRevision
                    }
                )
                dao.insertJourneys(listOf(journey.toJourneyEntity(now)))
                dao.updateReviewCandidate(
                    candidate.copy(
                        decision = ActivityReviewDecision.APPLIED.name,
                        decisionSummary = if (revised) "Revised entry applied" else "New entry applied",
                        decidedAtEpochMillis = now
                    )
                )
                // The flags are recalculated in the same transaction, so the pending counts always
                // match the decision just stored.
                refreshComparisonFlags(activeReport.id)
                MileageWriteResult.Success
            }
        }
    }

    private suspend fun decideReviewCandidate(
        reviewCandidateId: String,
        expectedKinds: Set<ActivityReviewCandidateKind>,
        decision: ActivityReviewDecision
    ): MileageWriteResult = writeSafely {
        database.withTransaction {
            val candidate = dao.reviewCandidateById(reviewCandidateId) ?: error("Activity review item no longer exists.")
            check(candidate.kind in expectedKinds.map { it.name })
            check(candidate.decision == "PENDING")
            check(candidate.isCurrent)
            dao.updateReviewCandidate(
                candidate.copy(
                    decision = decision.name,
                    decisionSummary = decision.displayName,
                    decidedAtEpochMillis = nowEpochMillis()
                )
            )
            // This runs in the same transaction as the decision, so the pending counts agree with
            // it.
            refreshComparisonFlags(candidate.mileageReportId)
            MileageWriteResult.Success
        }
    }

    private suspend fun refreshComparisonFlags(mileageReportId: String) {
        // A report with no activity state row has no flags to refresh.
        val state = dao.activityStateForReport(mileageReportId) ?: return
        val pending = dao.reviewCandidatesForReport(mileageReportId)
            .filter { it.isCurrent && it.decision == "PENDING" }
        dao.upsertActivityState(
            state.copy(
                comparisonStatus = if (pending.isEmpty()) {
                    "NO_CHANGES"
                } else {
                    "CHANGES_AVAILABLE"
                },
                comparisonHasNewJourneys = pending.any { it.kind == "NEW" },
                comparisonHasRevisedJourneys = pending.any { it.kind != "NEW" },
                comparisonPendingTotal = pending.size,
                lastComparisonAtEpochMillis = nowEpochMillis()
            )
        )
    }
}
