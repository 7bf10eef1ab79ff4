/*
 * Links a revised snapshot id to its historical snapshot id.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class SnapshotRevisionLink(
    val revisedSnapshotId: String,
    val historicalSnapshotId: String,
)
