package uk.co.drameren.towertrailmc.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class TrackingLifecycleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A reboot or an app update drops Play services' transition registration; the refresh
        // worker registers again when tracking is on.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        TrackingWorkScheduler.enqueueLifecycleRefresh(context)
    }
}
