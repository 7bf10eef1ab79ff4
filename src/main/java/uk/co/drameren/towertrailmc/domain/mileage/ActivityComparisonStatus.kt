/*
 * Enumerates the states of an activity comparison, from not yet checked to unavailable.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class ActivityComparisonStatus {
    NOT_CHECKED,
    NO_CHANGES,
    CHANGES_AVAILABLE,
    UNAVAILABLE
}
