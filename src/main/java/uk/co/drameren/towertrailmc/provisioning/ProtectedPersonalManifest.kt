/*
 * Holds metadata for a protected personal dataset: identity, package and schema versions,
 * publisher, creation time in epoch milliseconds, SHA-256 hashes and counts, which default to
 * zero.
 */
package uk.co.drameren.towertrailmc.provisioning

data class ProtectedPersonalManifest(
    val datasetId: String,
    val packageVersion: String,
    val schemaVersion: Int,
    val displayName: String,
    val publisherId: String,
    val publisherName: String,
    val createdAtEpochMillis: Long,
    val sourceSha256: String,
    val rowsSha256: String = "",
    val rowCount: Int = 0,
    val homeCount: Int = 0,
    val personalCount: Int = 0,
)
