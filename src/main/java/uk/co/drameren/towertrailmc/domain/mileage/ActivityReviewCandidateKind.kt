/*
 * Lists the three kinds a review candidate can have, as stored in ActivityReviewCandidate.kind.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class ActivityReviewCandidateKind {
    NEW,
    REVISED,
    SOURCE_DELETED,
}
