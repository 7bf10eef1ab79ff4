/*
 * Holds one raw activity transition as received: an activity and a transition type code, the
 * event's elapsed-realtime and epoch times, and when it arrived, its delivery delay and when the
 * record was created.
 */
package uk.co.drameren.towertrailmc.data.activity

data class RawActivityTransitionEntity(
    val eventId: String,
    val ingestionIdentity: String,
    val callbackBatchId: String,
    val activityType: Int,
    val transitionType: Int,
    val eventElapsedRealtimeNanos: Long,
    val eventTimeEpochMillis: Long,
    val receivedTimeEpochMillis: Long,
    val deliveryDelayMillis: Long,
    val createdAtEpochMillis: Long,
)
