/*
 * Derives a health level from a tracking status and converts an event's elapsed-realtime stamp
 * into wall-clock time.
 */
package uk.co.drameren.towertrailmc.tracking

val TrackingStatus.health: TrackingHealth
    get() = when {
        !expectedOn -> TrackingHealth.OFF
        !permissions.activityRecognitionGranted -> TrackingHealth.FAILED
        registrationState == RegistrationState.PERMISSION_MISSING -> TrackingHealth.FAILED
        registrationState == RegistrationState.FAILED -> TrackingHealth.FAILED
        registrationState == RegistrationState.NOT_REGISTERED -> TrackingHealth.FAILED
        // Checks run in order and the first match wins. Any state other than REGISTERED, such as
        // REGISTERING, gives PARTIAL before location checks are reached. Coarse location and
        // notification permission never affect the result.
        registrationState != RegistrationState.REGISTERED -> TrackingHealth.PARTIAL
        !permissions.fineLocationGranted -> TrackingHealth.PARTIAL
        !permissions.backgroundLocationGranted -> TrackingHealth.PARTIAL
        !permissions.locationServicesEnabled -> TrackingHealth.PARTIAL
        !permissions.batteryOptimisationIgnored -> TrackingHealth.PARTIAL
        else -> TrackingHealth.FULL
    }

fun estimateEventWallTimeMillis(
    receivedWallTimeMillis: Long,
    receivedElapsedRealtimeNanos: Long,
    eventElapsedRealtimeNanos: Long,
): Long? {
    val elapsedDeltaNanos = receivedElapsedRealtimeNanos - eventElapsedRealtimeNanos
    if (elapsedDeltaNanos < 0L) return null
    // Example: received at wall time 1_000_000 ms and elapsed 5_000_000_000 ns, with the event at
    // 2_000_000_000 ns, gives a 3000 ms delta and 997_000. Sub-millisecond remainders are
    // truncated, and an event later than receipt returns null.
    return receivedWallTimeMillis - elapsedDeltaNanos / 1_000_000L
}
