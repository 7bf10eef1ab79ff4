/*
 * Pairs a manifest with its rows; the class enforces no consistency between them.
 */
package uk.co.drameren.towertrailmc.provisioning

data class LocationPackage(
    val manifest: LocationPackageManifest,
    val rows: List<LocationPackageRow>,
)
