/*
 * Lists GPS quality states: missing, stale, or one of four accuracy levels, including unknown.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class GpsQualityState {
    MISSING,
    STALE,
    HIGH_ACCURACY,
    MODERATE_ACCURACY,
    LOW_ACCURACY,
    UNKNOWN_ACCURACY,
}
