/*
 * Attaches overlap rows to their candidate rows by reviewCandidateId, giving one domain candidate
 * per candidate row in the same order.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate

internal fun buildActivityReviewCandidates(
    candidateRows: List<ActivityReviewCandidateEntity>,
    overlapRows: List<ActivityReviewCandidateOverlapEntity>,
): List<ActivityReviewCandidate> {
    // Overlaps keep their row order within each group, and groups whose id matches no candidate
    // are never used.
    val overlapsByCandidateId = overlapRows.groupBy { it.reviewCandidateId }
    // A candidate with no overlaps gets an empty list, not null.
    return candidateRows.map { candidate ->
        candidate.toDomain(overlapsByCandidateId[candidate.reviewCandidateId].orEmpty())
    }
}
