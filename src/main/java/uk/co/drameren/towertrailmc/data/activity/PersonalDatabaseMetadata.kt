/*
 * Describes one imported personal dataset as an immutable value: identity, version, format,
 * creation and import times, source and row hashes, and counts of rows, homes, roles and evidence.
 */
package uk.co.drameren.towertrailmc.data.activity

data class PersonalDatabaseMetadata(
    val datasetId: String,
    val packageVersion: String,
    val schemaVersion: Int,
    val sourceFormat: String,
    val createdAtEpochMillis: Long,
    val importedAtEpochMillis: Long,
    val sourceSha256: String,
    val rowsSha256: String,
    val rowCount: Int,
    val homeCount: Int,
    val personalRoleCount: Int,
    val workEvidenceCount: Int,
    val personalEvidenceCount: Int,
    val zeroEvidenceCount: Int,
)
