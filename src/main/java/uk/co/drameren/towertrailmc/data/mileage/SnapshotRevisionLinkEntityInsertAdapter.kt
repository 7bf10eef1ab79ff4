/*
 * Adds one link from a revised snapshot to a historical one for each entity. With INSERT OR
 * IGNORE, a row that would break a table constraint is skipped without an error.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@Suppress("UNCHECKED_CAST")
public class SnapshotRevisionLinkEntityInsertAdapter :
    EntityInsertAdapter<SnapshotRevisionLinkEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `snapshot_revision_links` (`revisedSnapshotId`,`historicalSnapshotId`) VALUES (?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SnapshotRevisionLinkEntity) {
    statement.bindText(1, entity.revisedSnapshotId)
    statement.bindText(2, entity.historicalSnapshotId)
  }
}
