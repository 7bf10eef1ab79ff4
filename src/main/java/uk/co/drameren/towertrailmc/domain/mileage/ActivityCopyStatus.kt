/*
 * Enumerates the states of an activity copy attempt, including empty and unavailable results.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class ActivityCopyStatus {
    NOT_ATTEMPTED,
    AVAILABLE,
    EMPTY,
    UNAVAILABLE
}
