/*
 * Records whether a location row came from a package or the personal repository.
 */
package uk.co.drameren.towertrailmc.data.location

enum class LocationOwnership {
    READ_ONLY_PACKAGE,
    PERSONAL_REPOSITORY
}
