/*
 * Lists the five values ActivityReviewCandidate.decision can hold; PENDING is declared first, so
 * its ordinal is zero.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class ActivityReviewDecision {
    PENDING,
    ACCEPTED,
    DECLINED,
    KEPT_HISTORICAL,
    COPIED_REVISED,
}
