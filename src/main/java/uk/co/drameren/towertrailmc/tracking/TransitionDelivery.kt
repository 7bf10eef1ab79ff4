/*
 * Holds one received activity transition with its boot count, the event time and the time it was
 * received.
 */
package uk.co.drameren.towertrailmc.tracking

internal data class TransitionDelivery(
    val bootCount: Int,
    val activityType: Int,
    val transitionType: Int,
    val eventElapsedRealtimeNanos: Long,
    val receivedWallTimeMillis: Long,
    val receivedElapsedRealtimeNanos: Long,
)
