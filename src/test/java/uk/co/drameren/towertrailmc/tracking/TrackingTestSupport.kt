package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: receivers and workers finish on other threads. */
internal fun waitUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
    val deadline = System.nanoTime() + timeoutMillis * 1_000_000
    while (!done()) {
        check(System.nanoTime() < deadline) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Delivers a transition as Play services does: a broadcast to the receiver carrying the result. */
internal fun deliverTransition(context: Context, activityType: Int, transitionType: Int, elapsedRealtimeNanos: Long) {
    val intent = Intent(context, ActivityTransitionReceiver::class.java)
        .setAction(TrackingController.ACTION_ACTIVITY_TRANSITION)
    val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(activityType, transitionType, elapsedRealtimeNanos)))
    SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
    context.sendBroadcast(intent)
    shadowOf(Looper.getMainLooper()).idle()
}
