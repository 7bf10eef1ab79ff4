/*
 * Exercises ActivityDerivationRepository against its own ActivityDatabase: raw activity
 * transitions and their GPS evidence are written, a time window is derived into smart journeys,
 * travel stops and membership, and the published output is checked for staleness against a
 * matching snapshot. The repository reads matching input through a lambda over the mutable
 * snapshot field, so a test can swap that field after construction and the next read sees the new
 * value. The derivation and staleness tests call recordDrive first, so the window holds an enter
 * and exit pair with evidence for both.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationEvidence
import uk.co.drameren.towertrailmc.domain.activity.ActivityMatchingSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityPackageSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes.ENTER
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes.EXIT
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes.IN_VEHICLE
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes.STILL
import uk.co.drameren.towertrailmc.domain.activity.GpsTagType
import uk.co.drameren.towertrailmc.domain.activity.LocationEvidenceStatus
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition

@RunWith(RobolectricTestRunner::class)
class ActivityDerivationRepositoryTest {
    /**
     * JUnit builds a new instance for each test method, so each test opens its own database handle
     * through the application context and closes it in close().
     */
    private val database = ActivityDatabase.create(ApplicationProvider.getApplicationContext())
    /**
     * A var, so changedMatchingInputMarksPublishedOutputStale can replace it with a snapshot that
     * holds a package.
     */
    private var snapshot = ActivityMatchingSnapshot(emptyList(), null, emptyList())
    /**
     * The lambda reads snapshot at every call rather than capturing its value here, which is what
     * lets a later assignment change the matching input.
     */
    private val repository = ActivityDerivationRepository(database, { snapshot })

    // Tuesday 4 March 2025, 08:00 UTC: a 30-minute drive of about 15 km.
    private val start = 1_741_075_200_000L
    /**
     * 30 × 60_000 = 1_800_000 ms, so end is 30 minutes after start.
     */
    private val end = start + 30 * 60_000L
    /**
     * The window opens one hour before start and closes 24 hours after it, so the whole drive lies
     * inside it.
     */
    private val windowStart = start - 3_600_000L
    private val windowEnd = start + 86_400_000L

    @After fun close() = database.close()

    /**
     * Every field besides the id, type and time is fixed or derived from time (time × 1_000, time
     * + 500, 500, time + 600), so two calls with equal arguments build equal transitions, which
     * the redelivery checks depend on.
     */
    private fun transition(id: String, type: Int, time: Long, identity: String = "identity-$id", activity: Int = IN_VEHICLE) =
        RawActivityTransition(id, identity, "batch-$id", activity, type, time * 1_000L, time, time + 500, 500, time + 600)

    /**
     * Status is always CAPTURED with accuracy 8f, and the later timestamps are time + 1_000, so
     * repeated calls with equal arguments give equal evidence.
     */
    private fun evidence(id: String, eventId: String, tag: GpsTagType, latitude: Double, longitude: Double, time: Long) =
        ActivityLocationEvidence(id, eventId, tag, LocationEvidenceStatus.CAPTURED, latitude, longitude, 8f, time, time + 1_000, time + 1_000)

    /**
     * Transitions go in before their evidence: the evidence eventIds "enter" and "exit" must name
     * stored transitions, or the foreign key makes the append a Conflict, as
     * gpsEvidenceAppendsForItsEvent shows.
     */
    private suspend fun recordDrive() {
        repository.insertRawTransition(transition("enter", ENTER, start))
        repository.insertRawTransition(transition("exit", EXIT, end))
        repository.appendLocationEvidence(evidence("gps-enter", "enter", GpsTagType.DRIVE_START, 51.5007, -0.1246, start))
        repository.appendLocationEvidence(evidence("gps-exit", "exit", GpsTagType.DRIVE_END, 51.4014, -0.3035, end))
    }

    @Test fun rawTransitionIsStoredOnceAndRedeliveryIsReported() = runBlocking {
        val first = transition("e1", ENTER, start)
        assertEquals(RawTransitionWriteResult.Inserted("e1"), repository.insertRawTransition(first))
        // The same transition delivered again in another batch under another eventId.
        assertEquals(RawTransitionWriteResult.AlreadyPresent("e1"), repository.insertRawTransition(first.copy(eventId = "e1b", callbackBatchId = "other")))
        // Same eventId and identity but a different activity type: the stored row is not
        // overwritten, the write is a Conflict.
        assertTrue(repository.insertRawTransition(first.copy(activityType = STILL)) is RawTransitionWriteResult.Conflict)
        // A new ingestion identity under a stored eventId hits the primary key: the insert aborts.
        assertTrue(repository.insertRawTransition(transition("e1", EXIT, end, identity = "fresh")) is RawTransitionWriteResult.Conflict)
        // An empty eventId is rejected as Invalid.
        assertTrue(repository.insertRawTransition(first.copy(eventId = "")) is RawTransitionWriteResult.Invalid)
        // The redelivery kept the identity "identity-e1", so it matched the stored row and was
        // reported under the stored eventId e1 rather than e1b; after all five writes only that
        // one row exists.
        assertEquals(listOf("e1"), repository.observeRawTransitions().first().map { it.eventId })
    }

    @Test fun gpsEvidenceAppendsForItsEvent() = runBlocking {
        repository.insertRawTransition(transition("enter", ENTER, start))
        val gps = evidence("gps-enter", "enter", GpsTagType.DRIVE_START, 51.5007, -0.1246, start)
        assertEquals(LocationEvidenceWriteResult.Inserted("gps-enter"), repository.appendLocationEvidence(gps))
        // Appending identical evidence again is idempotent: AlreadyPresent, not a second row.
        assertEquals(LocationEvidenceWriteResult.AlreadyPresent("gps-enter"), repository.appendLocationEvidence(gps))
        // Same evidenceId with a different latitude conflicts with the stored row.
        assertTrue(repository.appendLocationEvidence(gps.copy(latitude = 52.0)) is LocationEvidenceWriteResult.Conflict)
        // Evidence for an event that was never stored breaks the foreign key.
        assertTrue(repository.appendLocationEvidence(gps.copy(evidenceId = "orphan", eventId = "missing")) is LocationEvidenceWriteResult.Conflict)
        // A latitude without a longitude is an incomplete coordinate pair and is refused as
        // Invalid.
        assertTrue(repository.appendLocationEvidence(gps.copy(evidenceId = "half", longitude = null)) is LocationEvidenceWriteResult.Invalid)
        // Reads the DAO directly to confirm that none of the refused appends wrote a row.
        assertEquals(listOf("gps-enter"), database.derivationDao().locationEvidence().map { it.evidenceId })
    }

    @Test fun mileageWindowDerivationPublishesTheDrive() = runBlocking {
        recordDrive()
        // The cast fails the test with a ClassCastException if the derivation returns any other
        // result.
        val result = repository.deriveMileageWindow(windowStart, windowEnd) as ActivityRebuildResult.Complete
        assertEquals(1, result.smartJourneyCount)
        val journey = repository.observeCurrentSmartJourneys().first().single()
        assertEquals(start, journey.startTimeEpochMillis)
        assertEquals(end, journey.endTimeEpochMillis)
        val stops = repository.observeCurrentTravelStops().first()
        assertEquals(result.travelStopCount, stops.size)
        // The drive appears as a TRAVEL stop that runs from the enter event to the exit event.
        assertTrue(stops.any { it.entryType == "TRAVEL" && it.startEventId == "enter" && it.endEventId == "exit" })
        // Every travel stop has a membership row and no membership row points at anything else.
        assertEquals(stops.map { it.derivedEntryId }.toSet(), repository.observeMembership().first().map { it.derivedEntryId }.toSet())
        // A second derivation of the same window supersedes the first: one current journey remains.
        repository.deriveMileageWindow(windowStart, windowEnd)
        assertEquals(1, repository.observeCurrentSmartJourneys().first().size)
    }

    @Test fun mileageCandidatesComeFromThePublishedRun() = runBlocking {
        recordDrive()
        val available = repository.candidatesForMileageWindow(windowStart, windowEnd, false) as ActivityCandidateResult.Available
        val journey = available.batch.journeys.single()
        assertEquals(start, journey.startTimeEpochMillis)
        assertEquals("TRAVEL", journey.members.first().entryType)
        // sequenceIndex must match each member's position, 0 to n − 1.
        assertEquals(journey.members.indices.toList(), journey.members.map { it.sequenceIndex })
        // Asked again, the stored run is reused instead of deriving another.
        val again = repository.candidatesForMileageWindow(windowStart, windowEnd, false) as ActivityCandidateResult.Available
        assertEquals(available.batch.generation.runId, again.batch.generation.runId)
        // A single stored derivation run proves the second call reused it.
        assertEquals(1, database.derivationDao().derivationRuns().size)
    }

    @Test fun changedMatchingInputMarksPublishedOutputStale() = runBlocking {
        recordDrive()
        repository.fullRebuild()
        // Right after the rebuild the snapshot is unchanged, so reconciling finds nothing stale.
        assertEquals(false, repository.reconcileStaleness())
        assertEquals(false, repository.observeStaleness().first())
        snapshot = ActivityMatchingSnapshot(listOf(ActivityPackageSnapshot("pkg", "01", "a".repeat(64))), null, emptyList())
        // The snapshot now lists a package, so reconciling flags the published output and
        // observeStaleness emits true.
        assertEquals(true, repository.reconcileStaleness())
        assertEquals(true, repository.observeStaleness().first())
    }

    @Test fun cancelDuringFreshnessCheckMarksThePublishedRunStale() = runBlocking {
        recordDrive()
        var reads = 0
        // The second snapshot read, the freshness check after publication, is cancelled.
        val cancelled = ActivityDerivationRepository(database, { if (++reads == 2) throw CancellationException() else snapshot })
        // The inner runBlocking lets the CancellationException escape to assertThrows instead of
        // cancelling the test's own coroutine.
        assertThrows(CancellationException::class.java) { runBlocking { cancelled.fullRebuild() } }
        // The run was still published as the latest complete run; the interrupted check leaves it
        // marked with a stale reason. The !! fails the test if no complete run exists.
        assertEquals("FRESHNESS_CHECK_INTERRUPTED", database.derivationDao().latestCompleteRun()!!.staleReason)
    }
}
