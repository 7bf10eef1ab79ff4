/*
 * Inserts one link between a smart journey and a derived entry into smart_journey_membership. It
 * binds the run id, journey id, entry id, entry type and position in column order.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SmartJourneyMembershipInsertAdapter : EntityInsertAdapter<SmartJourneyMembershipEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `smart_journey_membership` (`runId`,`smartJourneyId`,`derivedEntryId`,`entryType`,`sequenceIndex`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SmartJourneyMembershipEntity) {
    statement.bindText(1, entity.runId)
    statement.bindText(2, entity.smartJourneyId)
    statement.bindText(3, entity.derivedEntryId)
    statement.bindText(4, entity.entryType)
    // sequenceIndex is an Int widened to Long.
    statement.bindLong(5, entity.sequenceIndex.toLong())
  }
}
