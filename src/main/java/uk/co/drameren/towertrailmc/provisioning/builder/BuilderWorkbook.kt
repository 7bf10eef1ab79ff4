/*
 * Carries the parsed location rows with the source hash, whether a LOCATION_ID column is present,
 * and the warnings used to create a package.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow

internal data class BuilderWorkbook(
    val rows: List<LocationPackageRow>,
    val sourceSha256: String,
    val hasLocationIdColumn: Boolean,
    val warnings: List<String> = emptyList(),
)
