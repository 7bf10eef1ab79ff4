/*
 * Holds the screen state: the registered packages and the current package session, starting empty
 * and idle.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import uk.co.drameren.towertrailmc.data.activity.LocationPackageRegistryEntity

data class LocationPackagesUiState(
    val packages: List<LocationPackageRegistryEntity> = emptyList(),
    val session: LocationPackageSession = LocationPackageSession.Idle
)
