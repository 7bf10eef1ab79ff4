/*
 * Holds metadata for one imported dataset: identifiers, schema version, two SHA-256 strings, row
 * and category counts, and import and revision timestamps.
 */
package uk.co.drameren.towertrailmc.data.activity

data class PrivateDatasetEntity(
    val singletonId: Int = ACTIVE_DATASET_ID,
    val datasetId: String,
    val schemaVersion: Int,
    val sourceSha256: String,
    val payloadSha256: String,
    val rowCount: Int,
    val homeCount: Int,
    val personalCount: Int,
    val warningCount: Int,
    val importedAtEpochMillis: Long,
    val packageVersion: String = "01",
    val sourceFormat: String = "LEGACY",
    val sourceCreatedAtEpochMillis: Long = importedAtEpochMillis,
    val localRevision: Long = 0,
    val modifiedAtEpochMillis: Long = 0,
) {
    companion object {
        /**
         * Default for singletonId, so every instance built without one carries 1.
         */
        const val ACTIVE_DATASET_ID = 1
    }
}
