/*
 * Exercises the app's tracking controller under Robolectric: starting tracking, its recorded
 * status, the daily refresh job and the status notification. Calls that wait on Play services run
 * on an IO coroutine through onWorker while the main looper is pumped. The status flow,
 * TrackingStateStore and the unique periodic work named "towertrail-registration-refresh" are read
 * back to check each result. Robolectric shadows grant permissions, fire notification actions and
 * list posted notifications.
 */
package uk.co.drameren.towertrailmc.tracking

import android.Manifest
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.TowerTrailApplication

@RunWith(RobolectricTestRunner::class)
class TrackingControllerTest {
    private lateinit var app: TowerTrailApplication
    /**
     * A getter, so each use reads the controller from the app that setUp assigned.
     */
    private val controller get() = app.trackingController
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /** Play services answers on the main thread, so the call runs elsewhere while the looper turns. */
    private fun <T> onWorker(call: suspend () -> T): T {
        // The call runs on Dispatchers.IO, which leaves the main thread free for waitUntil to idle
        // the looper the answer arrives on.
        val result = CoroutineScope(Dispatchers.IO).async { call() }
        waitUntil { result.isCompleted }
        // The deferred is already complete here, so await returns at once, either with the value
        // or by rethrowing the call's exception.
        return runBlocking { result.await() }
    }

    /**
     * The refresh is unique work, so at most one WorkInfo per enqueue chain is expected under this
     * name.
     */
    private fun dailyRefreshWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("towertrail-registration-refresh").get()

    @Test
    fun startingWithoutActivityRecognitionPermissionIsRecordedAndTheDailyRefreshRegistersLater() {
        // Without the Activity Recognition permission, startTracking returns false, yet tracking
        // is still marked as expected on.
        assertFalse(onWorker { controller.startTracking() })

        val status = controller.status.value
        assertTrue(status.expectedOn)
        assertEquals(RegistrationState.PERMISSION_MISSING, status.registrationState)
        assertEquals("Physical Activity permission is required.", status.lastRefreshResult)
        assertEquals(TrackingHealth.FAILED, status.health)
        // Stored for the next start, with the daily refresh that registers once permission is given.
        assertEquals(RegistrationState.PERMISSION_MISSING, TrackingStateStore(app).read().registrationState)
        // single() also asserts that exactly one daily refresh job was scheduled, even though
        // registration failed.
        val refresh = dailyRefreshWork().single().id

        // Once the permission is given, the daily refresh registers (Play services refuses it here).
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // The test driver marks both delays as met, so the periodic refresh runs now instead of
        // after its interval.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setInitialDelayMet(refresh); setPeriodDelayMet(refresh) }
        // The refresh now gets past the permission check and reaches Play services, which refuses
        // under Robolectric, so the result changes from the permission message to a refresh
        // failure.
        waitUntil { controller.status.value.lastRefreshResult!!.startsWith("Scheduled refresh failed:") }
        assertEquals(RegistrationState.FAILED, controller.status.value.registrationState)
    }

    @Test
    fun aRefusedPlayServicesRegistrationIsRecordedAsFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)

        // With the permission granted, the refusal comes from Play services itself, and it is
        // recorded as FAILED with a "Started by user failed:" result.
        assertFalse(onWorker { controller.startTracking() })

        val status = controller.status.value
        assertEquals(RegistrationState.FAILED, status.registrationState)
        assertTrue(status.lastRefreshResult!!.startsWith("Started by user failed:"))
        assertTrue(status.expectedOn)
    }

    @Test
    fun theNotificationsStopActionTurnsTrackingOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onWorker { controller.startTracking() }
        // Even though registration fails, starting posts the status notification with the setup
        // prompt.
        val shown = notifications.getNotification(4107)
        assertEquals("Tracking needs setup", shown.extras.getString("android.text"))

        // Sending the action's PendingIntent stands in for the user tapping Stop.
        shown.actions.single { it.title == "Stop" }.actionIntent.send()
        waitUntil { !controller.status.value.expectedOn }

        assertEquals(RegistrationState.OFF, controller.status.value.registrationState)
        // Stopping turns tracking off, removes the notification and ends the daily refresh job.
        assertNull(notifications.getNotification(4107))
        assertTrue(dailyRefreshWork().all { it.state.isFinished })
    }

    @Test
    fun theIndicatorSettingShowsAndCancelsTheStatusNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onWorker { controller.startTracking() }
        assertEquals(1, notifications.size())

        // The notification count is checked right after the call with no waiting, so the call must
        // cancel or post before it returns.
        controller.setNotificationIndicatorEnabled(false)
        assertEquals(0, notifications.size())
        assertFalse(TrackingStateStore(app).read().notificationIndicatorEnabled)

        controller.setNotificationIndicatorEnabled(true)
        assertEquals(1, notifications.size())
    }
}
