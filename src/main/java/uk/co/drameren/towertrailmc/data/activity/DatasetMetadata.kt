/*
 * Describes a dataset's id, schema version and counts; the home and personal counts default to
 * null.
 */
package uk.co.drameren.towertrailmc.data.activity

data class DatasetMetadata(
    val datasetId: String,
    val schemaVersion: Int,
    val rowCount: Int,
    val warningCount: Int,
    val homeCount: Int? = null,
    val personalCount: Int? = null,
)
