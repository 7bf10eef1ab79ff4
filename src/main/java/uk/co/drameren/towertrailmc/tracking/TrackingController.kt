/*
 * Owns the persisted tracking status and drives transition registration, exposing the status as a
 * StateFlow. Every change goes through update, which replaces the flow value, writes it to
 * TrackingStateStore unless told not to, and resyncs the ongoing notification. startTracking,
 * stopTracking and refreshRegistration hold registrationLock, so their registration calls never
 * overlap. Start and refresh both end in requestRegistration, which records REGISTERED or FAILED
 * and reschedules the daily refresh. Permissions are re-read from the device before each start or
 * refresh rather than taken from storage.
 */
package uk.co.drameren.towertrailmc.tracking

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.os.PowerManager
import androidx.core.location.LocationManagerCompat
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TrackingController(
    context: Context,
    private val nowEpochMillis: () -> Long,
    private val subscription: TransitionSubscription,
) {
    private val appContext = context.applicationContext
    private val store = TrackingStateStore(appContext)
    private val registrationLock = Mutex()
    /**
     * Any permissions in the stored snapshot are replaced by a fresh device read.
     */
    private val mutableStatus = MutableStateFlow(store.read().copy(permissions = readPermissions()))
    val status: StateFlow<TrackingStatus> = mutableStatus.asStateFlow()

    init {
        // Reflect the persisted tracking state in the notification on startup.
        TrackingNotificationManager.sync(appContext, mutableStatus.value)
    }

    constructor(
        context: Context,
        nowEpochMillis: () -> Long = System::currentTimeMillis,
    ) : this(context, nowEpochMillis, PlayServicesSubscription(context.applicationContext))

    fun refreshDeviceState() {
        val permissions = readPermissions()
        // This change is not persisted, because construction always re-reads permissions.
        update(persist = false) { status -> status.copy(permissions = permissions) }
    }

    /**
     * Returns true only when registration succeeds. Without Activity Recognition permission it
     * still marks tracking as expected on and schedules the daily refresh, so a later refresh can
     * register once permission is granted; in that case it returns false.
     */
    suspend fun startTracking(): Boolean = registrationLock.withLock {
        refreshDeviceState()
        if (!mutableStatus.value.permissions.activityRecognitionGranted) {
            update {
                it.copy(
                    expectedOn = true,
                    registrationState = RegistrationState.PERMISSION_MISSING,
                    lastRefreshEpochMillis = nowEpochMillis(),
                    lastRefreshResult = "Physical Activity permission is required.",
                )
            }
            TrackingWorkScheduler.scheduleDailyRefresh(appContext)
            return false
        }

        // lastRefreshEpochMillis is left alone here; only the final outcome stamps the time.
        update {
            it.copy(
                expectedOn = true,
                registrationState = RegistrationState.REGISTERING,
                lastRefreshResult = "Registering Activity transitions…",
            )
        }
        return requestRegistration(reason = "Started by user")
    }

    /**
     * Marks tracking off and cancels the daily refresh before unregistering, so the status reads
     * OFF even if unregistering fails. It returns false only in that failure case.
     */
    suspend fun stopTracking(): Boolean = registrationLock.withLock {
        update {
            it.copy(
                expectedOn = false,
                registrationState = RegistrationState.OFF,
                lastRefreshEpochMillis = nowEpochMillis(),
                lastRefreshResult = "Tracking is off.",
            )
        }
        TrackingWorkScheduler.cancelDailyRefresh(appContext)
        return try {
            subscription.unregister()
            true
        } catch (error: Exception) {
            // If the coroutine itself was cancelled, this rethrows, so the cancellation propagates
            // instead of being recorded as an unregister failure.
            currentCoroutineContext().ensureActive()
            update {
                it.copy(
                    lastRefreshEpochMillis = nowEpochMillis(),
                    lastRefreshResult = "Tracking is off; unregister reported ${error.safeMessage()}.",
                )
            }
            false
        }
    }

    suspend fun refreshRegistration(reason: String): Boolean = registrationLock.withLock {
        refreshDeviceState()
        // A refresh while tracking is off counts as success, so the refresh worker does not retry
        // it.
        if (!mutableStatus.value.expectedOn) {
            update {
                it.copy(
                    registrationState = RegistrationState.OFF,
                    lastRefreshEpochMillis = nowEpochMillis(),
                    lastRefreshResult = "Refresh skipped because tracking is off.",
                )
            }
            return true
        }
        // A missing permission leaves expectedOn true and returns false, so the worker retries.
        if (!mutableStatus.value.permissions.activityRecognitionGranted) {
            update {
                it.copy(
                    registrationState = RegistrationState.PERMISSION_MISSING,
                    lastRefreshEpochMillis = nowEpochMillis(),
                    lastRefreshResult = "Refresh blocked: Physical Activity permission is missing.",
                )
            }
            return false
        }

        update { it.copy(registrationState = RegistrationState.REGISTERING) }
        return requestRegistration(reason)
    }

    fun setNotificationIndicatorEnabled(enabled: Boolean) {
        update { it.copy(notificationIndicatorEnabled = enabled) }
    }

    /**
     * Shared by start and refresh, and always reached with registrationLock held. The reason
     * prefixes the result text, for example "Scheduled refresh: registration confirmed."
     */
    private suspend fun requestRegistration(reason: String): Boolean {
        val failure = try {
            subscription.register()
            null
        } catch (error: Exception) {
            // Same cancellation rule as in stopTracking: a cancelled caller rethrows rather than
            // recording FAILED.
            currentCoroutineContext().ensureActive()
            error
        }
        // On failure expectedOn is left unchanged and the daily refresh stays scheduled.
        update {
            it.copy(
                registrationState = if (failure == null) RegistrationState.REGISTERED else RegistrationState.FAILED,
                lastRefreshEpochMillis = nowEpochMillis(),
                lastRefreshResult = if (failure == null) {
                    "$reason: registration confirmed."
                } else {
                    "$reason failed: ${failure.safeMessage()}."
                },
            )
        }
        TrackingWorkScheduler.scheduleDailyRefresh(appContext)
        return failure == null
    }

    /**
     * Below Android 10, Activity Recognition and background location count as granted; below
     * Android 13, notifications count as granted. Those runtime permissions do not exist on the
     * older versions. A missing system service reads as false.
     */
    private fun readPermissions(): TrackingPermissions {
        return TrackingPermissions(
            activityRecognitionGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                appContext.hasPermission(Manifest.permission.ACTIVITY_RECOGNITION),
            coarseLocationGranted = appContext.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION),
            fineLocationGranted = appContext.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION),
            backgroundLocationGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                appContext.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            locationServicesEnabled = appContext.getSystemService(LocationManager::class.java)
                ?.let(LocationManagerCompat::isLocationEnabled) == true,
            batteryOptimisationIgnored = appContext.getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(appContext.packageName) == true,
            notificationsGranted = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                appContext.hasPermission(Manifest.permission.POST_NOTIFICATIONS),
        )
    }

    /**
     * Synchronized so that callers outside registrationLock, such as refreshDeviceState and
     * setNotificationIndicatorEnabled, read and replace the status one at a time. The transform
     * runs under the monitor.
     */
    @Synchronized
    private fun update(
        persist: Boolean = true,
        transform: (TrackingStatus) -> TrackingStatus,
    ) {
        val previous = mutableStatus.value
        val next = transform(previous)
        // An unchanged status skips both the store write and the notification resync.
        if (next == previous) return
        mutableStatus.value = next
        if (persist) store.write(next)
        TrackingNotificationManager.sync(appContext, next)
    }

    companion object {
        const val ACTION_ACTIVITY_TRANSITION =
            "uk.co.drameren.towertrailmc.action.ACTIVITY_TRANSITION"
    }
}

/**
 * Builds error text for status messages. The message is cut to 160 characters; when it is null or
 * blank, the class simple name is used instead, for example "IllegalStateException".
 */
private fun Throwable.safeMessage(): String =
    message?.take(160)?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
