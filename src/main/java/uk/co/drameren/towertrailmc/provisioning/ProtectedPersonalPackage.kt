/*
 * Bundles one manifest with its rows, without checking the rows against the manifest's counts or
 * hashes.
 */
package uk.co.drameren.towertrailmc.provisioning

data class ProtectedPersonalPackage(
    val manifest: ProtectedPersonalManifest,
    val rows: List<ProtectedPersonalRow>,
)
