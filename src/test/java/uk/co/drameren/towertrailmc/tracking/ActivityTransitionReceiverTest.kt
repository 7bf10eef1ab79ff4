/*
 * Sends activity transitions to the receiver the way Play services would, inside a Robolectric app
 * that has a test WorkManager. It checks what the receiver stores through the app's activity
 * derivation repository. It also checks the EndpointLocationWorker jobs it enqueues, looked up by
 * a tag equal to the worker's class name. Delivering the same event a second time must add neither
 * a stored transition nor a job.
 */
package uk.co.drameren.towertrailmc.tracking

import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication

@RunWith(RobolectricTestRunner::class)
class ActivityTransitionReceiverTest {
    /**
     * The real application object, so the test reaches the same repositories the receiver writes
     * to.
     */
    private lateinit var app: TowerTrailApplication

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        // This must run before anything asks for WorkManager, so that enqueued work goes to the
        // synchronous test executor.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * first() takes the flow's current list, a snapshot of the stored transitions at the moment of
     * the call.
     */
    private fun rawTransitions() = runBlocking { app.activityDerivationRepository.observeRawTransitions().first() }

    private fun endpointWork() =
        WorkManager.getInstance(app).getWorkInfosByTag(EndpointLocationWorker::class.java.name).get()

    @Test
    fun vehicleEnterIsStoredOnceAndQueuesOneEndpointFix() {
        // The same timestamp is reused for the repeat delivery, which makes the second event
        // identical to the first.
        val elapsed = SystemClock.elapsedRealtimeNanos()
        deliverTransition(app, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsed)
        // Storing the transition and enqueuing the job happen off the test thread, so both counts
        // are polled.
        waitUntil { rawTransitions().size == 1 && endpointWork().size == 1 }
        val stored = rawTransitions().single()
        assertEquals(listOf(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER), listOf(stored.activityType, stored.transitionType))
        assertEquals(elapsed, stored.eventElapsedRealtimeNanos)
        // The first job must finish before the repeat, so any new job could only come from the
        // second delivery.
        waitUntil { endpointWork().all { it.state.isFinished } }

        // Play services may deliver the same event again: it is recognised and nothing new is queued.
        deliverTransition(app, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsed)
        // The duplicate broadcast is given time to be handled before the counts are checked.
        Thread.sleep(500)
        waitUntil { endpointWork().all { it.state.isFinished } }
        // Still one transition and one job: the repeated event was recognised as already seen.
        assertEquals(1, rawTransitions().size)
        assertEquals(1, endpointWork().size)
    }
}
