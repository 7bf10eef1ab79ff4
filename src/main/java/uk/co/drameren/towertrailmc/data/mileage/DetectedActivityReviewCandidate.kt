/*
 * Groups what a review candidate carries: its identity and kind, an optional journey transfer, the
 * copied historical journeys and a text change reason.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.data.activity.ActivityJourneyTransfer
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind

data class DetectedActivityReviewCandidate(
    val candidateIdentity: String,
    val kind: ActivityReviewCandidateKind,
    val journey: ActivityJourneyTransfer?,
    val historical: List<CopiedJourneyEntity>,
    val changeReason: String,
)
