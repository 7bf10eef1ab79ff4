/*
 * Holds a location package's identity, publisher, creation time, source and row hashes, and row
 * counts.
 */
package uk.co.drameren.towertrailmc.provisioning

data class LocationPackageManifest(
    val packageId: String,
    val packageVersion: String,
    val schemaVersion: Int,
    val displayName: String,
    val publisherId: String,
    val publisherName: String,
    val createdAtEpochMillis: Long,
    val sourceSha256: String,
    val rowsSha256: String = "",
    val rowCount: Int = 0,
    val workCount: Int = 0,
    val personalCount: Int = 0,
    val zeroEvidenceCount: Int = 0,
    val warnings: List<String> = emptyList(),
)
