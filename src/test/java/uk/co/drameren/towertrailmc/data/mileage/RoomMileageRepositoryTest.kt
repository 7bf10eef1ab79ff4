/*
 * Runs the mileage repository end to end through the application's own instances. It covers
 * vehicles with their opening readings, closing readings that produce reports, manual journeys,
 * Activity journeys copied into reports, review of later Activity changes, and endpoint
 * annotations. Each assertion reads stored state through snapshot(), which takes the first
 * emission of observeSnapshot. Writes that would alter a saved report return ConfirmationRequired
 * until they are repeated with the confirming flag. Drives are fed in as raw in-vehicle
 * transitions through the Activity derivation repository; the mileage repository copies them when
 * a closing reading is saved, or offers them when a report is compared.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.data.location.LocationOwnership
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.mileage.ActivityComparisonStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityCopyStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput
import uk.co.drameren.towertrailmc.provisioning.EvidenceClass

/**
 * Runs through the repositories that TowerTrailApplication builds from the manifest: both databases
 * through their create, the Activity derivation repository as the candidate source, and the
 * combined location provider for endpoint lookups. Dates are in March 2024, when London time equals
 * UTC, so the 08:00 accounting window of 5 March runs from 08:00Z on the 5th to 08:00Z on the 6th.
 */
@RunWith(RobolectricTestRunner::class)
class RoomMileageRepositoryTest {
    /**
     * Robolectric builds a new application for each test, and the tests rely on the stores being
     * empty at the start.
     */
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    /**
     * Used only by recordDrive, to insert raw transitions.
     */
    private val activity = app.activityDerivationRepository
    private val repository = app.mileageRepository

    @Test
    fun createVehicleAsksToConfirmASecondVehicleWithTheSameRegistration() = runBlocking {
        // Registrations are compared after normalising case and spaces, so "ab12cde" clashes with
        // "AB12 CDE", and both vehicles read back as "AB12 CDE".
        val first = repository.createVehicle(vehicle("ab12cde")) as MileageWriteResult.Success
        // The duplicate result carries the id of the existing vehicle it clashed with.
        assertEquals(MileageWriteResult.DuplicateRegistration(first.id), repository.createVehicle(vehicle("AB12 CDE")))
        assertTrue(repository.createVehicle(vehicle("AB12 CDE"), allowDuplicateRegistration = true) is MileageWriteResult.Success)
        val snapshot = snapshot()
        assertEquals(listOf("AB12 CDE", "AB12 CDE"), snapshot.vehicles.map { it.registration })
        // Each created vehicle gets its own opening reading, at the 12,000 miles set in vehicle().
        assertEquals(listOf(12_000L, 12_000L), snapshot.readings.filter { it.kind == ReadingKind.OPENING }.map { it.odometerMiles })
    }

    @Test
    fun closingReadingsMakeReportsWithTheMilesBetweenThem() = runBlocking {
        val vehicleId = newVehicle()
        // Each report is measured from the reading just before its closing reading: 12,040 −
        // 12,000 = 40, then 12,100 − 12,040 = 60.
        close(vehicleId, 5, 12_040)
        close(vehicleId, 7, 12_100)
        assertEquals(listOf(40L, 60L), reportMiles())
        // A reading between two saved ones changes the later report, so it asks first.
        val between = ClosingReadingInput(vehicleId, march(6), 12_070, null)
        assertTrue(repository.saveClosingReading(between) is MileageWriteResult.ConfirmationRequired)
        assertTrue(repository.saveClosingReading(between, confirmAffectedReports = true) is MileageWriteResult.Success)
        // The 6 March reading splits the 60-mile report into 12,070 − 12,040 = 30 and 12,100 −
        // 12,070 = 30.
        assertEquals(listOf(40L, 30L, 30L), reportMiles())
    }

    @Test
    fun deletingAClosingReadingRemovesItsReportAndRelinksTheNext() = runBlocking {
        val vehicleId = newVehicle()
        close(vehicleId, 5, 12_040)
        val middle = close(vehicleId, 6, 12_070)
        close(vehicleId, 7, 12_100)
        // Removing a middle reading changes the report that follows it, so the first call only
        // asks for confirmation.
        assertTrue(repository.deleteClosingReading(middle) is MileageWriteResult.ConfirmationRequired)
        assertEquals(MileageWriteResult.Success(middle), repository.deleteClosingReading(middle, confirmed = true))
        // The 7 March report now runs from the 5 March reading: 12,100 − 12,040 = 60.
        assertEquals(listOf(40L, 60L), reportMiles())
        assertTrue(snapshot().readings.none { it.readingId == middle })
    }

    @Test
    fun manualJourneySavesIsIgnoredIncludedAndDeleted() = runBlocking {
        val reportId = reportFor(close(newVehicle(), 5, 12_040))
        // 09:00 to 09:30Z on 5 March lies inside that report's 08:00Z-to-08:00Z window.
        val input = ManualJourneyInput(reportId, at(5, 9, 0), at(5, 9, 30), "Depot", "Site", "Delivery", null)
        val id = (repository.saveManualJourney(input) as MileageWriteResult.Success).id
        assertEquals(listOf("Depot"), snapshot().manualJourneys.map { it.startLocationText })
        repository.setManualJourneyReview(id, included = false, ignoreReason = "Personal")
        assertEquals(JourneyReviewState.IGNORED to "Personal", snapshot().manualJourneys.single().let { it.reviewState to it.ignoreReason })
        // Including the journey again clears the reason that was stored when it was ignored.
        repository.setManualJourneyReview(id, included = true)
        assertEquals(JourneyReviewState.INCLUDED to null, snapshot().manualJourneys.single().let { it.reviewState to it.ignoreReason })
        assertEquals(MileageWriteResult.Success(id), repository.deleteManualJourney(id))
        assertTrue(snapshot().manualJourneys.isEmpty())
        // Times outside the report's 08:00-to-08:00 window need confirmation.
        val early = input.copy(startTimeEpochMillis = at(5, 7, 0))
        // 07:00Z on 5 March still falls in the 4 March window, an hour before this report's window
        // opens.
        assertTrue(repository.saveManualJourney(early) is MileageWriteResult.ConfirmationRequired)
    }

    @Test
    fun observeSnapshotEmitsEachChange() = runBlocking {
        // Unlimited capacity, so send never suspends the collector and no emission is dropped.
        val emissions = Channel<MileageSnapshot>(Channel.UNLIMITED)
        // Collects on IO threads, separate from the runBlocking thread that performs the writes.
        val collector = launch(Dispatchers.IO) { repository.observeSnapshot().collect { emissions.send(it) } }
        try {
            // Emissions can repeat or lag behind a write, so each wait skips snapshots until one
            // matches instead of taking only the next one.
            awaitSnapshot(emissions) { it.vehicles.isEmpty() }
            val vehicleId = newVehicle()
            awaitSnapshot(emissions) { it.vehicles.map { vehicle -> vehicle.vehicleId } == listOf(vehicleId) }
            val reportId = reportFor(close(vehicleId, 5, 12_040))
            awaitSnapshot(emissions) { it.reports.map { report -> report.mileageReportId } == listOf(reportId) }
            // A journey with only a report and a purpose, and no times or places, is accepted.
            repository.saveManualJourney(ManualJourneyInput(reportId, null, null, null, null, "Delivery", null))
            awaitSnapshot(emissions) { it.manualJourneys.size == 1 }
        } finally {
            // Cancelled in finally so that runBlocking, which waits for its children, can return
            // even when a wait times out.
            collector.cancel()
        }
    }

    @Test
    fun closingReadingCopiesTheActivityJourneysOfItsWindow() = runBlocking {
        val journeyStart = at(5, 10, 0)
        // The drive is recorded before the closing reading, so saving that reading copies it into
        // the new report.
        recordDrive(journeyStart, at(5, 10, 40))
        val reportId = reportFor(close(newVehicle(), 5, 12_040))
        val snapshot = snapshot()
        assertEquals(listOf(reportId to journeyStart), snapshot.copiedJourneys.map { it.mileageReportId to it.startTimeEpochMillis })
        // The copy status is AVAILABLE here, whereas it is EMPTY when no drive existed at the time
        // the reading was saved.
        assertEquals(ActivityCopyStatus.AVAILABLE, snapshot.activityStates.single().copyStatus)
        // Comparing again against the same Activity finds nothing to review.
        assertEquals(MileageWriteResult.Success(reportId), repository.compareActivityForReport(reportId))
        assertEquals(ActivityComparisonStatus.NO_CHANGES, snapshot().activityStates.single().comparisonStatus)
    }

    @Test
    fun acceptingAndDecliningNewActivityDoWhatTheySay() = runBlocking {
        // Closed before any drive exists, so the report starts with nothing copied.
        val reportId = reportFor(close(newVehicle(), 5, 12_040))
        assertEquals(ActivityCopyStatus.EMPTY, snapshot().activityStates.single().copyStatus)

        recordDrive(at(5, 10, 0), at(5, 10, 40))
        // A drive recorded after the report was saved is not copied; comparison offers it as a NEW
        // review candidate instead.
        repository.compareActivityForReport(reportId)
        val accepted = snapshot().activityReviewCandidates.single()
        assertEquals(ActivityReviewCandidateKind.NEW, accepted.kind)
        assertTrue(repository.acceptNewActivity(accepted.reviewCandidateId) is MileageWriteResult.Success)
        // Accepting copies the journey under its source id and removes the candidate.
        assertEquals(listOf(accepted.sourceSmartJourneyId), snapshot().copiedJourneys.map { it.sourceSmartJourneyId })
        assertTrue(snapshot().activityReviewCandidates.isEmpty())

        recordDrive(at(5, 15, 0), at(5, 15, 30))
        repository.compareActivityForReport(reportId)
        val declined = snapshot().activityReviewCandidates.single()
        // Declining returns the candidate's own id; the copied journeys stay at the one accepted
        // earlier.
        assertEquals(MileageWriteResult.Success(declined.reviewCandidateId), repository.declineNewActivity(declined.reviewCandidateId))
        val after = snapshot()
        assertEquals(1, after.copiedJourneys.size)
        assertTrue(after.activityReviewCandidates.isEmpty())
        assertEquals(ActivityComparisonStatus.NO_CHANGES, after.activityStates.single().comparisonStatus)
        // A decided candidate cannot be decided again.
        assertTrue(repository.acceptNewActivity(declined.reviewCandidateId) is MileageWriteResult.Failure)
    }

    @Test
    fun endpointAnnotationWithASavedLocationShowsOnTheCopiedJourney() = runBlocking {
        recordDrive(at(5, 10, 0), at(5, 10, 40))
        close(newVehicle(), 5, 12_040)
        // The one drive, copied when the closing reading was saved.
        val journeyId = snapshot().copiedJourneys.single().copiedJourneyId
        // Endpoint details are built from a saved personal location, the same way a chosen
        // location would be turned into details.
        val depot = LocationReference(
            stableKey = "personal:depot", locationId = "depot", packageId = null, packageVersion = null,
            rowsSha256 = null, ownership = LocationOwnership.PERSONAL_REPOSITORY, siteName = "Depot",
            postcode = "AB1 2CD", latitude = 51.5, longitude = -0.1, gateContinuationRadiusMeters = null,
            locationType = "DEPOT", evidenceClass = EvidenceClass.WORK, externalSiteId = null,
            sourceFlag = null, role = "WORK",
        ).toEndpointDetails()
        // start = true sets only the start annotation, as the null end annotation below confirms.
        assertEquals(MileageWriteResult.Success(journeyId), repository.annotateEndpoint(journeyId, start = true, details = depot))
        val journey = snapshot().copiedJourneys.single()
        assertEquals(depot, journey.startAnnotation)
        assertNull(journey.endAnnotation)
        // Invalid details are refused before anything is written.
        assertTrue(repository.annotateEndpoint(journeyId, start = false, details = depot.copy(latitude = null)) is MileageWriteResult.Invalid)
        assertNull(snapshot().copiedJourneys.single().endAnnotation)
    }

    @Test
    fun closingReadingRules() = runBlocking {
        val vehicleId = newVehicle()
        // The opening reading's date may also hold a closing reading; a second closing may not.
        val sameDay = close(vehicleId, 4, 12_010)
        assertEquals(
            MileageWriteResult.DuplicateClosingReading(sameDay),
            repository.saveClosingReading(ClosingReadingInput(vehicleId, march(4), 12_020, null)),
        )
        // 11,999 is below both 4 March readings, so the reading is refused.
        assertTrue(repository.saveClosingReading(ClosingReadingInput(vehicleId, march(5), 11_999, null)) is MileageWriteResult.Invalid)
        val opening = snapshot().readings.single { it.kind == ReadingKind.OPENING }
        // Only closing readings can be deleted; the opening reading is refused even when
        // confirmed.
        assertTrue(repository.deleteClosingReading(opening.readingId, confirmed = true) is MileageWriteResult.Failure)
        // Raising the opening odometer recalculates a saved report, so it asks first.
        val raised = vehicle("AB12 CDE").copy(openingOdometerMiles = 12_005)
        assertTrue(repository.updateVehicle(vehicleId, raised) is MileageWriteResult.ConfirmationRequired)
        assertTrue(repository.updateVehicle(vehicleId, raised, confirmOpeningImpact = true) is MileageWriteResult.Success)
        // The 4 March report now measures 12,010 − 12,005 = 5.
        assertEquals(listOf(5L), reportMiles())
    }

    @Test
    fun repeatedComparisonKeepsAPendingCandidateUnderItsId() = runBlocking {
        val reportId = reportFor(close(newVehicle(), 5, 12_040))
        recordDrive(at(5, 10, 0), at(5, 10, 40))
        repository.compareActivityForReport(reportId)
        val first = snapshot().activityReviewCandidates.single()
        // A second comparison with no new drive keeps the existing candidate and its id instead of
        // creating another one.
        repository.compareActivityForReport(reportId)
        val state = snapshot().activityStates.single()
        assertEquals(ActivityComparisonStatus.CHANGES_AVAILABLE, state.comparisonStatus)
        assertEquals(listOf(first.reviewCandidateId), snapshot().activityReviewCandidates.map { it.reviewCandidateId })
        assertTrue(snapshot().activityReviewCandidates.single().isCurrent)
    }

    /**
     * Every test vehicle opens on 4 March at 12,000 miles, with only a registration given.
     */
    private fun vehicle(registration: String) = NewVehicleInput(
        VehicleDetailsInput(registration, null, null, null, null, null, null),
        march(4),
        12_000,
    )

    private suspend fun newVehicle(): String =
        (repository.createVehicle(vehicle("AB12 CDE")) as MileageWriteResult.Success).id

    /**
     * The cast throws if the write was not a Success, so the test fails at the step that went
     * wrong.
     */
    private suspend fun close(vehicleId: String, day: Int, miles: Long): String =
        (repository.saveClosingReading(ClosingReadingInput(vehicleId, march(day), miles, null)) as MileageWriteResult.Success).id

    private suspend fun reportFor(closingReadingId: String): String =
        snapshot().reports.single { it.closingReadingId == closingReadingId }.mileageReportId

    /**
     * Recomputes each report's miles from the stored readings, as closing odometer minus previous
     * reading in accounting-date order; for example, readings 12,000, 12,040 and 12,100 give [40,
     * 60].
     */
    private suspend fun reportMiles(): List<Long> = snapshot().let { snapshot ->
        val miles = snapshot.readings.associate { it.readingId to it.odometerMiles }
        snapshot.reports.sortedBy { it.accountingDate }.map { miles.getValue(it.closingReadingId) - miles.getValue(it.previousReadingId) }
    }

    /**
     * first() takes the current stored state and stops collecting.
     */
    private suspend fun snapshot(): MileageSnapshot = repository.observeSnapshot().first()

    private suspend fun awaitSnapshot(emissions: Channel<MileageSnapshot>, matches: (MileageSnapshot) -> Boolean) {
        // Bounded at 10 s, so a missing emission fails the test with a timeout instead of hanging
        // it.
        withTimeout(10_000) {
            while (!matches(emissions.receive())) continue
        }
    }

    /** An in-vehicle enter and exit, as the tracking sink stores them. */
    private suspend fun recordDrive(startEpochMillis: Long, endEpochMillis: Long) {
        listOf(ActivityRecognitionCodes.ENTER to startEpochMillis, ActivityRecognitionCodes.EXIT to endEpochMillis).forEach { (transition, time) ->
            val id = "vehicle-$transition-$time"
            activity.insertRawTransition(
                RawActivityTransition(id, id, "batch-$time", ActivityRecognitionCodes.IN_VEHICLE, transition, 1_000L, time, time + 1_000, 1_000, time + 1_000),
            )
        }
    }

    private fun march(day: Int): LocalDate = LocalDate.of(2024, 3, day)

    /**
     * Formats, for example, 2024-03-05T09:30:00Z; Z is UTC, which equals London time in early
     * March.
     */
    private fun at(day: Int, hour: Int, minute: Int): Long =
        Instant.parse("2024-03-%02dT%02d:%02d:00Z".format(day, hour, minute)).toEpochMilli()
}
