/*
 * Handles the notification's Stop action by stopping tracking on the receiver coroutine scope.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.launch

class TrackingNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_STOP_TRACKING) return
        // goAsync keeps the broadcast alive while the coroutine runs. finish in finally releases
        // it even when stopTracking throws or no controller exists.
        val result = goAsync()
        TrackingRuntime.receiverScope.launch {
            try {
                TrackingRuntime.controller?.stopTracking()
            } finally {
                result.finish()
            }
        }
    }

    companion object {
        const val ACTION_STOP_TRACKING = "uk.co.example.towertrailmc.action.STOP_TRACKING"
    }
}
