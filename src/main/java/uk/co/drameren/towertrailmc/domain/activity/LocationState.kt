/*
 * Classifies a location as work, personal, home, matched but neutral, or unknown.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class LocationState {
    WORK,
    PERSONAL,
    HOME,
    MATCHED_NEUTRAL,
    UNKNOWN,
}
