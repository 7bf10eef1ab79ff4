/*
 * Immutable record of one activity transition, holding event, ingestion and callback batch
 * identifiers, integer activity and transition codes, and its timing values.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class RawActivityTransition(
    val eventId: String,
    val ingestionIdentity: String,
    val callbackBatchId: String,
    val activityType: Int,
    val transitionType: Int,
    val eventElapsedRealtimeNanos: Long,
    val eventTimeEpochMillis: Long,
    val receivedTimeEpochMillis: Long,
    val deliveryDelayMillis: Long,
    val createdAtEpochMillis: Long
)
