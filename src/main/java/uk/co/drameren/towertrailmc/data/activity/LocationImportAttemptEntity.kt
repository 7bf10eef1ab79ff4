/*
 * Plain data record of one location import attempt, holding its package details, optional
 * versions, hashes and counts, and the attempt time and outcome.
 */
package uk.co.drameren.towertrailmc.data.activity

/**
 * Only packageId and packageVersion have null defaults, so callers may omit them; every other
 * field must be passed.
 */
data class LocationImportAttemptEntity(
    val importId: String,
    val packageType: String,
    val envelopeVersion: Int?,
    val schemaVersion: Int?,
    val datasetId: String?,
    val payloadSha256: String?,
    val sourceSha256: String?,
    val attemptedAtEpochMillis: Long,
    val outcome: String,
    val rowCount: Int?,
    val warningCount: Int?,
    val packageId: String? = null,
    val packageVersion: String? = null,
)
