/*
 * Immutable record of one transition event: its identifiers, integer type codes, timestamps and
 * delivery delay.
 */
package uk.co.drameren.towertrailmc.tracking

/**
 * As a data class, equality and hashing compare all nine fields.
 */
data class CapturedTransition(
    val eventId: String,
    val ingestionIdentity: String,
    val callbackBatchId: String,
    val activityType: Int,
    val transitionType: Int,
    val eventElapsedRealtimeNanos: Long,
    val eventTimeEpochMillis: Long,
    val receivedTimeEpochMillis: Long,
    val deliveryDelayMillis: Long
)
