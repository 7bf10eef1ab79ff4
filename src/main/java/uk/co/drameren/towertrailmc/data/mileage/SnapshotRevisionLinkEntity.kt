/*
 * Room table row linking a revised snapshot ID to a historical snapshot ID.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.Entity

/**
 * The composite key stores each ID pair at most once.
 */
@Entity(
    tableName = "snapshot_revision_links",
    primaryKeys = ["revisedSnapshotId", "historicalSnapshotId"]
)
data class SnapshotRevisionLinkEntity(
    val revisedSnapshotId: String,
    val historicalSnapshotId: String
)
