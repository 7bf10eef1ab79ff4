package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.decideReviewCandidate(
    reviewCandidateId: String,
    expectedKinds: Set<ActivityReviewCandidateKind>,
    decision: ActivityReviewDecision,
): MileageWriteResult {
    val candidate = dao.reviewCandidateById(reviewCandidateId)
        ?: return MileageWriteResult.Failure(
            "Activity review item no longer exists.",
        )
    // Only a pending, current candidate of an expected kind can be resolved. valueOf throws
    // IllegalArgumentException if the stored kind names no enum constant.
    if (ActivityReviewCandidateKind.valueOf(candidate.kind) !in expectedKinds ||
        candidate.decision != "PENDING" ||
        !candidate.isCurrent
    ) {
        return MileageWriteResult.Failure(
            "Refresh the Activity comparison before resolving this item.",
        )
    }
    dao.updateReviewCandidate(
        candidate.copy(
            decision = decision.name,
            resolvedAtEpochMillis = nowEpochMillis(),
        ),
    )
    // Flags are recomputed only after the decision is stored, so they include it.
    refreshComparisonFlags(candidate.mileageReportId)
    return MileageWriteResult.Success(reviewCandidateId)
}
