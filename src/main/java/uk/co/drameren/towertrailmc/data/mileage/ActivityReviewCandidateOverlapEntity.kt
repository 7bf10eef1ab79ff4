/*
 * Pairs a review candidate ID with a historical copied journey ID.
 */
package uk.co.drameren.towertrailmc.data.mileage

data class ActivityReviewCandidateOverlapEntity(
    val reviewCandidateId: String,
    val historicalCopiedJourneyId: String
)
