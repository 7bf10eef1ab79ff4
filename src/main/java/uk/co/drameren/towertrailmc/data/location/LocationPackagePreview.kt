/*
 * Pairs a location package with its PackageChangeKind; equality and copy cover both fields.
 */
package uk.co.drameren.towertrailmc.data.location

import uk.co.drameren.towertrailmc.provisioning.LocationPackage

data class LocationPackagePreview(
    val locationPackage: LocationPackage,
    val changeKind: PackageChangeKind,
)
