/*
 * Drives exportRepository.prepare for each of the four ExportProduct kinds through the
 * repositories TowerTrailApplication builds, seeding data first through
 * activityDerivationRepository and mileageRepository. recordDrive writes an IN_VEHICLE enter and
 * exit, vehicleWithReport creates a vehicle whose opening and closing readings form one mileage
 * report, and manualJourneys adds one included and one ignored journey to that report. Each result
 * is unwrapped by ready, and zip artifacts are unpacked by entries into a map from entry name to
 * text, so file sets and CSV rows can be compared. Failures and the audit's confirmation step are
 * checked as ExportPreparation values.
 */
package uk.co.drameren.towertrailmc.data.export

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.data.activity.RawTransitionWriteResult
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.export.ExportArtifact
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput

/** The four export products, through the repositories and databases that TowerTrailApplication builds. */
@RunWith(RobolectricTestRunner::class)
class TowerTrailExportRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    /**
     * Every request starts and ends on this day unless a test passes another date.
     */
    private val day = LocalDate.of(2024, 3, 5)

    @Test
    fun activityEvidenceZipsEachDaysCsvsWithRunsAndManifest() = runBlocking {
        recordDrive("drive")
        val artifact = ready(app.exportRepository.prepare(request(ExportProduct.ACTIVITY_EVIDENCE)))
        // The file name repeats the range's start and end dates.
        assertEquals("towertrail-activity-evidence-2024-03-05-2024-03-05.zip", artifact.fileName)
        val files = artifact.entries()
        // Each day in the range gets its own folder of CSVs, next to one derivation-runs list and
        // the manifest.
        assertEquals(
            setOf("manifest.json", "2024-03-05/raw-activity-transitions.csv", "2024-03-05/travel-stop.csv",
                "2024-03-05/smart-journeys.csv", "derivation-runs.csv"),
            files.keys,
        )
        val raw = files.getValue("2024-03-05/raw-activity-transitions.csv").lines()
        // drop(1) skips the header; column 1 holds the event ids recordDrive wrote, enter first.
        assertEquals(listOf("drive-0", "drive-1"), raw.drop(1).map { it.split(',')[1] })
        assertTrue(files.getValue("manifest.json").contains("towertrail.activity-evidence"))
    }

    @Test
    fun simpleJourneyIsOneVehiclesIncludedJourneysAsCsv() = runBlocking {
        recordDrive("drive")
        val (vehicleId, reportId) = vehicleWithReport()
        manualJourneys(reportId)
        val artifact = ready(app.exportRepository.prepare(request(ExportProduct.SIMPLE_JOURNEY, vehicleId)))
        // The plate "AB12 CDE" appears lowercased with its space as a hyphen: ab12-cde.
        assertEquals("towertrail-simple-journeys-ab12-cde-2024-03-05-2024-03-05.csv", artifact.fileName)
        assertEquals("text/csv", artifact.mimeType)
        // The copied drive (09:00) comes before the manual journey (10:00); the ignored one is left out.
        val rows = artifact.bytes.decodeToString().trimEnd().lines().drop(1)
        assertEquals(2, rows.size)
        // 12000 and 12045 are the report's readings and 45 = 12045 − 12000; the rest of the row
        // comes from the derived drive and is not pinned.
        assertTrue(rows[0], rows[0].startsWith("2024-03-05,12000,12045,45,"))
        assertEquals("2024-03-05,12000,12045,45,Depot,Unknown location,Site A,Unknown location", rows[1])
    }

    @Test
    fun standardMileageZipsItsFourCsvsOfIncludedJourneys() = runBlocking {
        // No drive is recorded here, so only the manual journeys reach the files.
        val (vehicleId, reportId) = vehicleWithReport()
        manualJourneys(reportId)
        val artifact = ready(app.exportRepository.prepare(request(ExportProduct.STANDARD_MILEAGE, vehicleId)))
        assertEquals("towertrail-monthly-report-ab12-cde-2024-03-05-2024-03-05.zip", artifact.fileName)
        val files = artifact.entries()
        assertEquals(
            setOf("manifest.json", "mileage-reports.csv", "included-journeys.csv", "manual-journeys.csv", "simple-journeys.csv"),
            files.keys,
        )
        assertTrue(files.getValue("mileage-reports.csv").lines()[1].contains(",12000,12045,45,"))
        val manual = files.getValue("manual-journeys.csv").lines().drop(1)
        assertEquals(1, manual.size)
        // The ignored Home to Shop journey is left out of manual-journeys.csv.
        assertFalse(manual.single().contains("Home"))
    }

    @Test
    fun mileageAuditAsksToConfirmPendingActivityThenGivesTheFullZip() = runBlocking {
        val (vehicleId, _) = vehicleWithReport()
        // Activity recorded after the report was copied is a new, pending review candidate.
        recordDrive("late")
        val request = request(ExportProduct.MILEAGE_AUDIT, vehicleId)
        // With prepare's default arguments the pending Activity blocks the export and asks for
        // confirmation.
        val first = app.exportRepository.prepare(request)
        assertTrue("$first", first is ExportPreparation.ConfirmationRequired)
        // The message counts the one late drive as unresolved.
        assertTrue((first as ExportPreparation.ConfirmationRequired).message.contains("1 new or revised Activity item(s) are unresolved"))

        // The same request with true as the third argument to prepare gives a Ready artifact
        // instead of the confirmation.
        val artifact = ready(app.exportRepository.prepare(request, false, true))
        assertEquals("towertrail-full-app-data-ab12-cde-2024-03-05-2024-03-05.zip", artifact.fileName)
        val files = artifact.entries()
        // The full zip nests the Activity evidence files under phone-user-activity-evidence/ next
        // to the mileage folder.
        assertTrue(files.keys.containsAll(listOf("manifest.json", "export-help.md",
            "mileage/review-candidates.csv", "mileage/copied-journeys.csv",
            "phone-user-activity-evidence/2024-03-05/raw-activity-transitions.csv")))
        // One review candidate row remains after the header: the late drive.
        assertEquals(1, files.getValue("mileage/review-candidates.csv").lines().drop(1).size)
        // The manifest records that the export went ahead with unresolved review state.
        assertTrue(files.getValue("manifest.json").contains("Export deliberately proceeded with unresolved Activity review state."))
    }

    @Test
    fun rangesWithoutDataFailWithTheirMessage() = runBlocking {
        // No drive has been recorded yet, so Activity evidence has nothing to export.
        assertEquals(
            ExportPreparation.Failure("There is no Activity evidence in the selected range."),
            app.exportRepository.prepare(request(ExportProduct.ACTIVITY_EVIDENCE)),
        )
        val (vehicleId, _) = vehicleWithReport()
        // Ten days after the report's day, outside any report's range.
        val emptyDay = day.plusDays(10)
        assertEquals(
            ExportPreparation.Failure("No mileage reports in this date range"),
            app.exportRepository.prepare(request(ExportProduct.STANDARD_MILEAGE, vehicleId, emptyDay)),
        )
        // The audit lets an empty mileage range through only when there is Activity to export.
        assertEquals(
            ExportPreparation.Failure("No mileage or Activity data in this date range."),
            app.exportRepository.prepare(request(ExportProduct.MILEAGE_AUDIT, vehicleId, emptyDay), false, true),
        )
    }

    /**
     * Start and end are the same date, so every request covers one day.
     */
    private fun request(product: ExportProduct, vehicleId: String? = null, date: LocalDate = day) =
        ExportRequest(product, date, date, vehicleId, applicationVersion = "test")

    /** An IN_VEHICLE enter at 09:00 and exit at 09:40, London time, on [day]. */
    private suspend fun recordDrive(prefix: String) {
        listOf(ActivityRecognitionCodes.ENTER to "09:00", ActivityRecognitionCodes.EXIT to "09:40").forEach { (transition, time) ->
            val at = day.atTime(LocalTime.parse(time)).atZone(ZoneId.of("Europe/London")).toInstant().toEpochMilli()
            // eventId and identity are both prefix-code and the batch id is the prefix, so two
            // prefixes never collide.
            val written = app.activityDerivationRepository.insertRawTransition(
                RawActivityTransition("$prefix-$transition", "$prefix-$transition", prefix, ActivityRecognitionCodes.IN_VEHICLE,
                    transition, at * 1_000_000, at, at + 1_000, 1_000, at + 1_000),
            )
            // The result is the assertion message, so a failed write shows which case came back.
            assertTrue("$written", written is RawTransitionWriteResult.Inserted)
        }
    }

    /** Vehicle AB12 CDE read at 12000 miles the day before [day] and at 12045 on it. */
    private suspend fun vehicleWithReport(): Pair<String, String> {
        val mileage = app.mileageRepository
        val details = VehicleDetailsInput("AB12 CDE", "Blue van", null, null, null, null, null)
        // The vehicle's opening reading of 12000 is dated the day before.
        val vehicleId = (mileage.createVehicle(NewVehicleInput(details, day.minusDays(1), 12_000)) as MileageWriteResult.Success).id
        // The closing reading of 12045 on the day closes the report.
        val closing = mileage.saveClosingReading(ClosingReadingInput(vehicleId, day, 12_045, null))
        assertTrue("$closing", closing is MileageWriteResult.Success)
        // single() fails the test unless exactly one report exists.
        return vehicleId to mileage.observeSnapshot().first().reports.single().mileageReportId
    }

    /** An included manual journey Depot to Site A at 10:00 and an ignored one Home to Shop at 11:00. */
    private suspend fun manualJourneys(reportId: String) {
        fun at(time: String) = day.atTime(LocalTime.parse(time)).atZone(ZoneId.of("Europe/London")).toInstant().toEpochMilli()
        val mileage = app.mileageRepository
        mileage.saveManualJourney(ManualJourneyInput(reportId, at("10:00"), at("10:30"), "Depot", "Site A", "Delivery", null))
        val ignored = mileage.saveManualJourney(ManualJourneyInput(reportId, at("11:00"), at("11:20"), "Home", "Shop", null, null))
        // Marking the 11:00 journey excluded with a reason is what keeps it out of every export
        // above.
        mileage.setManualJourneyReview((ignored as MileageWriteResult.Success).id, included = false, ignoreReason = "Personal")
    }

    private fun ready(preparation: ExportPreparation): ExportArtifact {
        assertTrue("$preparation", preparation is ExportPreparation.Ready)
        return (preparation as ExportPreparation.Ready).artifact
    }

    /**
     * Reads entries until nextEntry returns null, taking each entry's bytes before moving on;
     * trimEnd drops the trailing newline so lines() gives no empty last line.
     */
    private fun ExportArtifact.entries(): Map<String, String> = ZipInputStream(bytes.inputStream()).use { zip ->
        generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString().trimEnd() }
    }
}
