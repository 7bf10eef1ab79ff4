package uk.co.drameren.towertrailmc.data.mileage

import java.time.LocalDate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

// Bulk comparison of mileage reports and the entry points that accept, use,
// decline or keep review candidates.
class RoomMileageRepository(
    private val dao: MileageDao,
    private val runtime: TowerTrailMcRuntime,
    private val driveWorkspaceAccessProvider: () -> DriveWorkspaceAccess? = { null },
) {
    // Stops at the first report whose comparison fails and returns that result.
    suspend fun compareAllReports(): MileageWriteResult {
        dao.reports().forEach { report ->
            val result = compareActivityForReport(report.mileageReportId, forceWindowDerivation = true)
            if (result !is MileageWriteResult.Success) return result
        }
        return MileageWriteResult.Success("review")
    }

    suspend fun compareReportsOverlappingWindow(startEpochMillis: Long, endExclusiveEpochMillis: Long) {
        dao.reports()
            .filter { report ->
                // Keep reports whose accounting window overlaps [start, endExclusive).
                val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
                window.start.toEpochMilli() < endExclusiveEpochMillis &&
                    window.endExclusive.toEpochMilli() > startEpochMillis
            }
            .forEach { report -> compareActivityForReport(report.mileageReportId, forceWindowDerivation = false) }
    }

    suspend fun acceptNewActivity(reviewCandidateId: String): MileageWriteResult =
        copyReviewCandidate(reviewCandidateId, revised = false)

    suspend fun useRevisedActivity(reviewCandidateId: String): MileageWriteResult =
        copyReviewCandidate(reviewCandidateId, revised = true)

    suspend fun declineNewActivity(reviewCandidateId: String): MileageWriteResult =
        decideReviewCandidate(reviewCandidateId, setOf(ActivityReviewCandidateKind.NEW), ActivityReviewDecision.DECLINED)

    suspend fun keepHistoricalActivity(reviewCandidateId: String): MileageWriteResult =
        decideReviewCandidate(reviewCandidateId, setOf(ActivityReviewCandidateKind.REVISED, ActivityReviewCandidateKind.SOURCE_DELETED), ActivityReviewDecision.KEPT_HISTORICAL)
}
