/*
 * Registers and removes Play services activity transition updates, which arrive as broadcasts to
 * ActivityTransitionReceiver. register and unregister each build an equal broadcast PendingIntent
 * with the same component, action and request code, so removal targets the intent that
 * registration handed over. The request asks for both enter and exit transitions of every
 * supported activity type. Each call suspends until the Play services task completes and surfaces
 * a task failure as a thrown exception.
 */
package uk.co.drameren.towertrailmc.tracking

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest

class PlayServicesSubscription(
    private val appContext: Context,
) : TransitionSubscription {
    private val recognitionClient: ActivityRecognitionClient = ActivityRecognition.getClient(appContext)

    override suspend fun register() {
        recognitionClient.requestActivityTransitionUpdates(
            transitionRequest(),
            callbackPendingIntent(),
        ).await()
    }

    override suspend fun unregister() {
        recognitionClient.removeActivityTransitionUpdates(callbackPendingIntent()).await()
    }

    /**
     * Each activity type yields two transitions, enter then exit, so n supported types give a
     * request of 2n entries.
     */
    private fun transitionRequest(): ActivityTransitionRequest =
        ActivityTransitionRequest(
            supportedActivities.flatMap { activityType ->
                listOf(
                    ActivityTransition.Builder()
                        .setActivityType(activityType)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                        .build(),
                    ActivityTransition.Builder()
                        .setActivityType(activityType)
                        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                        .build(),
                )
            },
        )

    /**
     * A new PendingIntent is built on each call, but it matches the registered one because the
     * component, action and request code are the same.
     */
    private fun callbackPendingIntent(): PendingIntent {
        val intent = Intent(appContext, ActivityTransitionReceiver::class.java)
            .setAction(TrackingController.ACTION_ACTIVITY_TRANSITION)
        // From Android 12 the intent is marked mutable so Play services can attach the transition
        // result. FLAG_UPDATE_CURRENT updates an existing matching intent instead of creating a
        // second one.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        return PendingIntent.getBroadcast(
            appContext,
            CALLBACK_REQUEST_CODE,
            intent,
            flags,
        )
    }

    private companion object {
        const val CALLBACK_REQUEST_CODE = 4106
    }
}
