/*
 * Receives activity-transition broadcasts and processes their events on a background coroutine,
 * passing each one to processTransitionDelivery. The coroutine runs in
 * TrackingRuntime.receiverScope, and goAsync keeps the broadcast open until finish runs in the
 * finally block. Every event in one broadcast shares the same receive times, boot count and random
 * batch id. Only events the sink reports as newly inserted lead to follow-up work. Vehicle
 * transitions queue an endpoint location capture tagged as a drive start or end, and all other
 * activities queue a scoped derivation for the event time.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.launch
import java.util.UUID

internal class ActivityTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Ignores intents with any other action and intents that carry no transition result.
        if (intent.action != TrackingController.ACTION_ACTIVITY_TRANSITION ||
            !ActivityTransitionResult.hasResult(intent)
        ) {
            return
        }
        val result = ActivityTransitionResult.extractResult(intent) ?: return
        // Keeps the broadcast alive until the events have been processed.
        val pendingResult = goAsync()
        // The application context is captured so the coroutine does not hold the receiver's
        // context after onReceive returns.
        val appContext = context.applicationContext
        TrackingRuntime.receiverScope.launch {
            try {
                processEvents(appContext, result)
            } finally {
                pendingResult.finish()
            }
        }
    }

    private suspend fun processEvents(
        context: Context,
        result: ActivityTransitionResult,
    ) {
        // With no sink registered the whole batch is dropped, and finish still runs through the
        // caller's finally block.
        val sink = TrackingRuntime.eventSink ?: return
        // Both clocks are read once per batch, so every event in it is converted against the same
        // reference pair.
        val receivedWall = System.currentTimeMillis()
        val receivedElapsed = SystemClock.elapsedRealtimeNanos()
        // Falls back to -1 when the setting is absent; the value becomes part of each event's
        // identity string.
        val bootCount = Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)
        // One id shared by all events from this broadcast.
        val callbackBatchId = UUID.randomUUID().toString()
        result.transitionEvents.forEach { event ->
            processTransitionDelivery(
                delivery = TransitionDelivery(
                    bootCount = bootCount,
                    activityType = event.activityType,
                    transitionType = event.transitionType,
                    eventElapsedRealtimeNanos = event.elapsedRealTimeNanos,
                    receivedWallTimeMillis = receivedWall,
                    receivedElapsedRealtimeNanos = receivedElapsed,
                ),
                callbackBatchId = callbackBatchId,
                sink = sink,
                onPersisted = { captured ->
                    if (captured.activityType == DetectedActivity.IN_VEHICLE) {
                        // The filter only lets ENTER and EXIT through, so ENTER maps to
                        // DRIVE_START and EXIT maps to DRIVE_END.
                        val tagType = if (captured.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                            "DRIVE_START"
                        } else {
                            "DRIVE_END"
                        }
                        TrackingWorkScheduler.enqueueEndpointLocation(
                            context = context,
                            eventId = captured.eventId,
                            tagType = tagType,
                            eventTimeEpochMillis = captured.eventTimeEpochMillis,
                        )
                    } else {
                        TrackingWorkScheduler.enqueueScopedDerivation(context, captured.eventTimeEpochMillis)
                    }
                },
            )
        }
    }
}
