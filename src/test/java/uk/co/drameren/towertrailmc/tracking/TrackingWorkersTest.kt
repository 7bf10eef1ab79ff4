/*
 * Runs the tracking workers end to end: a broadcast transition or boot enqueues
 * EndpointLocationWorker, ScopedDerivationWorker or RegistrationRefreshWorker. Their results are
 * then read from the activity and mileage databases. The test opens its own ActivityDatabase and
 * MileageDatabase instances in setUp, closes them in tearDown, and uses them only to read what the
 * workers wrote. Jobs are found by a tag equal to the worker's class name, and tests poll with
 * waitUntil until those jobs finish.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Intent
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

@RunWith(RobolectricTestRunner::class)
class TrackingWorkersTest {
    private lateinit var app: TowerTrailApplication
    private lateinit var activityDatabase: ActivityDatabase
    private lateinit var mileageDatabase: MileageDatabase

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // These instances are opened per test for direct DAO reads and are closed in tearDown.
        activityDatabase = ActivityDatabase.create(app)
        mileageDatabase = MileageDatabase.create(app)
    }

    @After
    fun tearDown() {
        activityDatabase.close()
        mileageDatabase.close()
    }

    private fun work(worker: Class<*>): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get()

    /**
     * The isNotEmpty guard matters: all() on an empty list is true, so without it a wait could
     * pass before the job was even enqueued.
     */
    private fun finished(worker: Class<*>) = work(worker).let { it.isNotEmpty() && it.all { info -> info.state.isFinished } }

    /**
     * Counts only published derivation runs whose scope begins at the given window start, for
     * example the start of today's accounting window.
     */
    private fun windowRuns(start: Long) = runBlocking {
        activityDatabase.derivationDao().derivationRuns()
            .filter { it.scopeStartEpochMillis == start && it.publishedAtEpochMillis != null }
    }

    @Test
    fun endpointFixWithoutLocationPermissionIsRecordedAsMissingAndTheWindowDerived() {
        // A vehicle EXIT is enough for both the endpoint fix and the window derivation, and both
        // must finish before the checks.
        deliverTransition(app, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT, SystemClock.elapsedRealtimeNanos())
        waitUntil { finished(EndpointLocationWorker::class.java) && finished(ScopedDerivationWorker::class.java) }

        val evidence = runBlocking { activityDatabase.derivationDao().locationEvidence() }.single()
        val event = runBlocking { app.activityDerivationRepository.observeRawTransitions().first() }.single()
        // The worker ties its evidence to the stored transition's eventId, tags it DRIVE_END, and
        // records MISSING_PERMISSION because location was never granted.
        assertEquals(listOf(event.eventId, "DRIVE_END", "MISSING_PERMISSION"), listOf(evidence.eventId, evidence.tagType, evidence.status))
        assertEquals(null, evidence.latitude)
        // Missing permission is recorded as evidence, not returned as a failure, so the job still
        // ends SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, work(EndpointLocationWorker::class.java).single().state)
        assertEquals(WorkInfo.State.SUCCEEDED, work(ScopedDerivationWorker::class.java).single().state)
    }

    @Test
    fun windowDerivationPublishesTheWindowAndComparesOverlappingReports() {
        val now = System.currentTimeMillis()
        val today = MileageAccountingDayPolicy.dateFor(Instant.ofEpochMilli(now))
        // The derivation window is the accounting window for the day that contains now, as
        // MileageAccountingDayPolicy maps it.
        val windowStart = MileageAccountingDayPolicy.windowFor(today).start.toEpochMilli()
        val reportId = runBlocking {
            val details = VehicleDetailsInput("AB12 CDE", null, null, null, null, null, null)
            // A vehicle opened yesterday at 1,000 and closed today at 1,040 yields exactly one
            // mileage report, whose id is taken next.
            val vehicle = app.mileageRepository.createVehicle(NewVehicleInput(details, today.minusDays(1), 1_000)) as MileageWriteResult.Success
            app.mileageRepository.saveClosingReading(ClosingReadingInput(vehicle.id, today, 1_040, null))
            mileageDatabase.mileageDao().reports().single().mileageReportId
        }
        // Counts review checkpoints for this one report only; it is read again after the
        // derivation to compare.
        val checkpoints = { runBlocking { mileageDatabase.mileageDao().observeReviewCheckpoints().first() }.count { it.mileageReportId == reportId } }
        val checkpointsBefore = checkpoints()
        // Both baselines are taken after the report is saved, so only what the walking transition
        // adds is counted.
        val runsBefore = windowRuns(windowStart).size

        // A walking transition goes straight to the window derivation.
        deliverTransition(app, DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())
        waitUntil { finished(ScopedDerivationWorker::class.java) }

        assertEquals(WorkInfo.State.SUCCEEDED, work(ScopedDerivationWorker::class.java).single().state)
        // The check is greater than, not equal to, because the derivation may publish more than
        // one run for the window.
        assertTrue(windowRuns(windowStart).size > runsBefore)
        // Exactly one new checkpoint shows the derivation compared the overlapping report once.
        assertEquals(checkpointsBefore + 1, checkpoints())
    }

    @Test
    fun aRebootEnqueuesTheLifecycleRefreshWhichRecordsItsResult() {
        // BOOT_COMPLETED is sent as a plain broadcast; the app's boot handling enqueues the
        // refresh worker.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitUntil { finished(RegistrationRefreshWorker::class.java) }

        assertEquals(WorkInfo.State.SUCCEEDED, work(RegistrationRefreshWorker::class.java).single().state)
        // A fresh app has tracking off, so the refresh records a skip and still succeeds.
        assertEquals("Refresh skipped because tracking is off.", app.trackingController.status.value.lastRefreshResult)
    }
}
