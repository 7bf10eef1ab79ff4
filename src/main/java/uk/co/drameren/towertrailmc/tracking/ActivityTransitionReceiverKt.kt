/*
 * Turns one raw transition delivery into a persisted CapturedTransition. Only five activities and
 * only enter or exit transitions pass the filter. The event's elapsed time is then converted to a
 * wall time. The event id is the SHA-256 of boot count, activity, transition and event elapsed
 * nanos, so a redelivered event yields the same id. onPersisted runs only when the sink returns
 * INSERTED.
 */
package uk.co.drameren.towertrailmc.tracking

import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import java.security.MessageDigest
import kotlin.ranges.coerceAtLeast

internal val supportedActivities = setOf(
    DetectedActivity.IN_VEHICLE,
    DetectedActivity.ON_BICYCLE,
    DetectedActivity.RUNNING,
    DetectedActivity.STILL,
    DetectedActivity.WALKING,
)

private val supportedTransitions = setOf(
    ActivityTransition.ACTIVITY_TRANSITION_ENTER,
    ActivityTransition.ACTIVITY_TRANSITION_EXIT,
)

internal suspend fun processTransitionDelivery(
    delivery: TransitionDelivery,
    callbackBatchId: String,
    sink: TrackingEventSink,
    onPersisted: (CapturedTransition) -> Unit,
) {
    if (
        delivery.activityType !in supportedActivities ||
        delivery.transitionType !in supportedTransitions
    ) {
        return
    }
    // A null estimate drops the delivery without persisting anything.
    val eventWall = estimateEventWallTimeMillis(
        receivedWallTimeMillis = delivery.receivedWallTimeMillis,
        receivedElapsedRealtimeNanos = delivery.receivedElapsedRealtimeNanos,
        eventElapsedRealtimeNanos = delivery.eventElapsedRealtimeNanos,
    ) ?: return
    // Identifies the same transition across repeated deliveries.
    val stableSource =
        "${delivery.bootCount}:${delivery.activityType}:${delivery.transitionType}:${delivery.eventElapsedRealtimeNanos}"
    // deliveryDelayMillis is clamped at zero, so an event received at 1000 but estimated at 1005
    // records 0 rather than -5.
    val captured = CapturedTransition(
        eventId = stableSha256(stableSource),
        ingestionIdentity = stableSource,
        callbackBatchId = callbackBatchId,
        activityType = delivery.activityType,
        transitionType = delivery.transitionType,
        eventElapsedRealtimeNanos = delivery.eventElapsedRealtimeNanos,
        eventTimeEpochMillis = eventWall,
        receivedTimeEpochMillis = delivery.receivedWallTimeMillis,
        deliveryDelayMillis = (delivery.receivedWallTimeMillis - eventWall).coerceAtLeast(0L),
    )
    val persistResult = sink.persistRawTransition(captured)
    // Any other result skips the callback, so no follow-up work is queued for it.
    if (persistResult == RawPersistResult.INSERTED) {
        onPersisted(captured)
    }
}

/**
 * Produces 64 lowercase hex characters from the UTF-8 bytes of the input.
 */
@OptIn(ExperimentalStdlibApi::class)
internal fun stableSha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .toHexString()
