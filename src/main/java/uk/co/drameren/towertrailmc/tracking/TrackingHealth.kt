/*
 * Summary level of tracking readiness, derived from TrackingStatus by the health property.
 */
package uk.co.drameren.towertrailmc.tracking

enum class TrackingHealth {
    OFF,
    FAILED,
    PARTIAL,
    FULL,
}
