/*
 * Stores one raw activity transition as a row of raw_activity_transitions, binding all ten fields
 * in column order. No field is nullable here, so every column always gets a text or integer value.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RawActivityTransitionInsertAdapter : EntityInsertAdapter<RawActivityTransitionEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `raw_activity_transitions` (`eventId`,`ingestionIdentity`,`callbackBatchId`,`activityType`,`transitionType`,`eventElapsedRealtimeNanos`,`eventTimeEpochMillis`,`receivedTimeEpochMillis`,`deliveryDelayMillis`,`createdAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: RawActivityTransitionEntity) {
    statement.bindText(1, entity.eventId)
    statement.bindText(2, entity.ingestionIdentity)
    statement.bindText(3, entity.callbackBatchId)
    // activityType and transitionType are Ints widened to Long for binding, so 3 binds as 3L.
    statement.bindLong(4, entity.activityType.toLong())
    statement.bindLong(5, entity.transitionType.toLong())
    statement.bindLong(6, entity.eventElapsedRealtimeNanos)
    statement.bindLong(7, entity.eventTimeEpochMillis)
    statement.bindLong(8, entity.receivedTimeEpochMillis)
    statement.bindLong(9, entity.deliveryDelayMillis)
    statement.bindLong(10, entity.createdAtEpochMillis)
  }
}
