/*
 * Holds one installed location package's identity, publisher, source and row hashes, row and
 * evidence counts, install and update times, active flag and storage details as an immutable
 * value.
 */
package uk.co.drameren.towertrailmc.data.activity

data class LocationPackageRegistryEntity(
    val packageId: String,
    val packageVersion: String,
    val schemaVersion: Int,
    val displayName: String,
    val publisherId: String,
    val publisherName: String,
    val sourceSha256: String,
    val rowsSha256: String,
    val rowCount: Int,
    val workCount: Int,
    val personalCount: Int,
    val zeroEvidenceCount: Int,
    val warningCount: Int,
    val installedAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
    val isActive: Boolean,
    val storageState: String,
    val deviceFileName: String,
)
