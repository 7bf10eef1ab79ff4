/*
 * Saves one processing-state entry into activity_processing_state, binding its key, value and
 * update time to placeholders 1 to 3.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class ActivityProcessingStateInsertAdapter : EntityInsertAdapter<ActivityProcessingStateEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `activity_processing_state` (`stateKey`,`stateValue`,`updatedAtEpochMillis`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ActivityProcessingStateEntity) {
    statement.bindText(1, entity.stateKey)
    statement.bindText(2, entity.stateValue)
    statement.bindLong(3, entity.updatedAtEpochMillis)
  }
}
