/*
 * Personal dataset id, version and rows hash, as fed into the matching fingerprint.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class ActivityPersonalSnapshot(
    val datasetId: String,
    val packageVersion: String,
    val rowsSha256: String,
)
