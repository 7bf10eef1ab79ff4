/*
 * Records which permissions and device settings tracking has, and every flag defaults to false.
 */
package uk.co.drameren.towertrailmc.tracking

data class TrackingPermissions(
    val activityRecognitionGranted: Boolean = false,
    val coarseLocationGranted: Boolean = false,
    val fineLocationGranted: Boolean = false,
    val backgroundLocationGranted: Boolean = false,
    val locationServicesEnabled: Boolean = false,
    val batteryOptimisationIgnored: Boolean = false,
    val notificationsGranted: Boolean = false
) {
    /**
     * Foreground location counts as granted when either coarse or fine is granted, so coarse alone
     * is enough.
     */
    val foregroundLocationGranted: Boolean get() = coarseLocationGranted || fineLocationGranted
}
