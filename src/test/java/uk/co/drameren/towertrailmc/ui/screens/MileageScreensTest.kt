/*
 * Drives the mileage screens of MainActivity through Compose test tags and checks each outcome
 * against the repository's snapshot. Setup goes straight to the application's repositories.
 * vehicle() creates a vehicle with 12,000 opening miles on a given date, and raw IN_VEHICLE
 * transitions are inserted for a closing reading to copy. The UI steps then add vehicles and
 * readings, add and delete journeys, and record review choices. Every step waits, either for a tag
 * through inList or for the snapshot to change, because the lists fill from the database off the
 * main thread. inList, at the end, is also used by the other screen tests in this package.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.AppHost
import uk.co.drameren.towertrailmc.MainActivity
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy
import uk.co.drameren.towertrailmc.ui.answerPersonalSetupOffer
import uk.co.drameren.towertrailmc.ui.openFromMenu
import uk.co.drameren.towertrailmc.ui.waitForTag

/** The mileage screens as the app shows them, over the real view model and repository. */
@RunWith(RobolectricTestRunner::class)
class MileageScreensTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<TowerTrailApplication>()

    @Test
    fun vehicleFormRefusesAnEmptyRegistrationWithTheRulesMessageThenAddsTheVehicle() {
        answerPersonalSetupOffer()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            compose.onNode(hasTestTag("mileage_enter_details")).performClick()
            compose.waitForTag("vehicle_form")
            // Only the opening miles are filled, so the first save is made with an empty
            // registration.
            compose.inList("vehicle_form", "vehicle_opening_miles").performTextInput("12000")
            compose.inList("vehicle_form", "vehicle_save").performClick()
            // The form shows the rule's message, and the snapshot below confirms that nothing was
            // written.
            compose.waitUntilExactlyOneExists(hasText("Registration is required."), 5_000)
            assertEquals(0, snapshot().vehicles.size)
            // The registration is typed in lower case without a space, and the saved vehicle reads
            // AB12 CDE.
            compose.inList("vehicle_form", "vehicle_registration").performTextInput("ab12cde")
            compose.inList("vehicle_form", "vehicle_save").performClick()
            compose.waitUntil(5_000) { snapshot().vehicles.isNotEmpty() }
            assertEquals("AB12 CDE", snapshot().vehicles.single().registration)
            // The opening miles become the vehicle's single reading of 12,000.
            assertEquals(12_000L, snapshot().readings.single().odometerMiles)
            // The new vehicle opens on its timeline.
            compose.waitForTag("vehicle_timeline")
        }
    }

    @Test
    fun twoClosingReadingsOnTheTimelineMakeReportsOfTheMilesBetweenThem() {
        answerPersonalSetupOffer()
        // The vehicle opens 30 days before today's accounting date, which leaves room for a
        // reading 20 days back and another on the default previous completed day.
        val today = MileageAccountingDayPolicy.dateFor(Instant.now())
        vehicle(opening = today.minusDays(30))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("vehicle_timeline")
            // The first reading is dated with the picker's text input; the second keeps the
            // form's default, the previous completed day.
            compose.onNode(hasTestTag("timeline_reading_date")).performClick()
            // The picker opens in calendar mode, and switching to text input lets the date be
            // typed.
            compose.onNode(hasContentDescription("Switch to text input mode", substring = true)).performClick()
            // The dialog's text field is replaced with the date formatted as MMddyyyy digits, 20
            // days before today.
            compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
                .performTextReplacement(today.minusDays(20).format(DateTimeFormatter.ofPattern("MMddyyyy")))
            compose.onNode(hasText("OK")).performClick()
            // 12,100 is 100 miles past the opening 12,000, which gives the first report of 100
            // miles.
            saveReading("12100")
            compose.waitUntil(10_000) { snapshot().reports.size == 1 }
            // The reading's id is needed to wait for its row on the timeline before the next save.
            val first = snapshot().readings.single { it.odometerMiles == 12_100L }
            // The form starts again once the new reading reaches the screen.
            compose.waitUntil(10_000) { runCatching { compose.inList("vehicle_timeline", "reading_${first.readingId}") }.isSuccess }
            // 12,250 minus 12,100 is 150 miles, the second report.
            saveReading("12250")
            compose.waitUntil(10_000) { snapshot().reports.size == 2 }
            compose.inList("vehicle_timeline", "timeline_open_reports").performClick()
            compose.waitForTag("mileage_reports")
            // Sorted by accounting date, so index 0 is the 100-mile report and index 1 is the
            // 150-mile report.
            val reports = snapshot().reports.sortedBy { it.accountingDate }
            compose.inList("mileage_reports", "report_${reports[0].mileageReportId}").assert(hasText("100 miles"))
            compose.inList("mileage_reports", "report_${reports[1].mileageReportId}").assert(hasText("150 miles"))
            // Deleting the later closing reading, once confirmed, removes its report and leaves the report page.
            compose.inList("mileage_reports", "report_${reports[1].mileageReportId}").performClick()
            // The test waits until the delete button is enabled before clicking it.
            compose.waitUntil(10_000) { runCatching { compose.inList("mileage_report", "report_delete_closing").assertIsEnabled() }.isSuccess }
            compose.onNode(hasTestTag("report_delete_closing")).performClick()
            // A confirmation dialog must be accepted with Continue before the closing reading is
            // deleted.
            compose.waitUntilExactlyOneExists(hasText("Continue"), 5_000)
            compose.onNode(hasText("Continue")).performClick()
            compose.waitForTag("mileage_reports")
            // Only the earlier report remains once the later closing reading is deleted.
            assertEquals(listOf(reports[0].mileageReportId), snapshot().reports.map { it.mileageReportId })
        }
    }

    @Test
    fun reportPageAddsIgnoresAndDeletesAManualJourneyAndReviewsACopiedOne() {
        answerPersonalSetupOffer()
        val day = LocalDate.of(2024, 3, 5)
        runBlocking {
            // An IN_VEHICLE drive from 09:00 to 09:40 that the closing reading copies into its report.
            listOf(ActivityRecognitionCodes.ENTER to "09:00", ActivityRecognitionCodes.EXIT to "09:40").forEach { (transition, time) ->
                val at = day.atTime(LocalTime.parse(time)).atZone(ZoneId.of("Europe/London")).toInstant().toEpochMilli()
                // 09:00 and 09:40 are London local times on the day, converted to epoch
                // milliseconds.
                app.activityDerivationRepository.insertRawTransition(
                    RawActivityTransition("drive-$transition", "drive-$transition", "drive", ActivityRecognitionCodes.IN_VEHICLE,
                        transition, at * 1_000_000, at, at + 1_000, 1_000, at + 1_000),
                )
            }
        }
        val vehicleId = vehicle(opening = day.minusDays(1))
        // A closing reading of 12,045, one day after the 12,000 opening, makes one report of 45
        // miles, into which the drive is copied as a journey.
        runBlocking { app.mileageRepository.saveClosingReading(ClosingReadingInput(vehicleId, day, 12_045, null)) }
        // single() also checks that exactly one report and exactly one copied journey exist before
        // the UI opens.
        val report = snapshot().reports.single()
        val copied = snapshot().copiedJourneys.single()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("vehicle_timeline")
            compose.inList("vehicle_timeline", "timeline_open_reports").performClick()
            compose.waitForTag("mileage_reports")
            compose.inList("mileage_reports", "report_${report.mileageReportId}").performClick()
            compose.waitForTag("mileage_report")
            compose.onNode(hasText("45 miles")).assertExists()

            // A manual journey is added with only its purpose filled in.
            compose.inList("mileage_report", "manual_add").performClick()
            compose.inList("mileage_report", "manual_purpose").performTextInput("Delivery")
            compose.inList("mileage_report", "manual_save").performClick()
            compose.waitUntil(5_000) { snapshot().manualJourneys.size == 1 }
            val manual = snapshot().manualJourneys.single()
            assertEquals("Delivery", manual.purpose)
            // This matcher selects nodes inside this journey's card, so Ignore and Delete hit that
            // card's buttons only.
            val card = hasAnyAncestor(hasTestTag("manual_${manual.manualJourneyId}"))
            compose.inList("mileage_report", "manual_${manual.manualJourneyId}")
            compose.onNode(hasText("Ignore") and card).performClick()
            // Ignore sets the review state to IGNORED, and Delete then removes the journey
            // altogether.
            compose.waitUntil(5_000) { snapshot().manualJourneys.single().reviewState == JourneyReviewState.IGNORED }
            compose.onNode(hasText("Delete") and card).performClick()
            compose.waitUntil(5_000) { snapshot().manualJourneys.isEmpty() }

            // Tapping the copied journey ignores it; its actions then take a note and the reason.
            compose.inList("mileage_report", "copied_${copied.copiedJourneyId}").performClick()
            compose.waitUntil(5_000) { snapshot().copiedJourneys.single().reviewState == JourneyReviewState.IGNORED }
            // The actions menu offers the note action, which opens this copied journey's reason
            // field.
            compose.inList("mileage_report", "copied_actions_${copied.copiedJourneyId}").performClick()
            compose.onNode(hasTestTag("copied_action_note")).performClick()
            compose.inList("mileage_report", "copied_reason_${copied.copiedJourneyId}").performTextInput("Personal trip")
            // The save button can lie below the visible part of the list, so it is scrolled into
            // view first.
            compose.onNode(hasText("Save journey details")).performScrollTo().performClick()
            compose.waitUntil(5_000) { snapshot().copiedJourneys.single().ignoreReason == "Personal trip" }
            // A second tap on the same copied journey brings its state back to INCLUDED.
            compose.inList("mileage_report", "copied_${copied.copiedJourneyId}").performClick()
            compose.waitUntil(5_000) { snapshot().copiedJourneys.single().reviewState == JourneyReviewState.INCLUDED }
        }
    }

    @Test
    fun reviewLeavesOutAComparedReportWithNothingToReview() {
        answerPersonalSetupOffer()
        val day = LocalDate.of(2024, 3, 5)
        // No raw transitions are inserted here, so the report has no copied journey.
        val vehicleId = vehicle(opening = day.minusDays(1))
        runBlocking { app.mileageRepository.saveClosingReading(ClosingReadingInput(vehicleId, day, 12_045, null)) }
        // The report gets exactly one activity state linked to it, yet the review screen must list
        // no report.
        assertEquals(snapshot().reports.single().mileageReportId, snapshot().activityStates.single().mileageReportId)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("vehicle_timeline")
            compose.openFromMenu("review")
            compose.waitUntilExactlyOneExists(hasText("No reports need review."), 10_000)
        }
    }

    private fun saveReading(miles: String) {
        // The button stays disabled while the previous save copies its Activity.
        compose.waitUntil(10_000) { runCatching { compose.inList("vehicle_timeline", "timeline_save_reading").assertIsEnabled() }.isSuccess }
        // Miles are typed into the timeline form, whose date field keeps whatever it already
        // holds.
        compose.inList("vehicle_timeline", "timeline_reading_miles").performTextInput(miles)
        compose.inList("vehicle_timeline", "timeline_save_reading").performClick()
    }

    /**
     * Creates the vehicle through the repository and returns its id. The cast fails the test if
     * the write is refused.
     */
    private fun vehicle(opening: LocalDate): String = runBlocking {
        val details = VehicleDetailsInput("AB12 CDE", "Blue van", null, null, null, null, null)
        (app.mileageRepository.createVehicle(NewVehicleInput(details, opening, 12_000)) as MileageWriteResult.Success).id
    }

    /**
     * Blocks the test thread for the first value the snapshot flow emits.
     */
    private fun snapshot(): MileageSnapshot = runBlocking { app.mileageRepository.observeSnapshot().first() }
}

/** Scrolls the lazy list tagged [list] to the node tagged [tag], once the list holds it, and returns that node. */
internal fun ComposeTestRule.inList(list: String, tag: String): SemanticsNodeInteraction {
    // The list fills from the database off the main thread, so the node may come a little later.
    waitUntil(20_000) { runCatching { onNode(hasTestTag(list) and hasScrollAction()).performScrollToNode(hasTestTag(tag)) }.isSuccess }
    // Reached once the wait above has scrolled to the node, so callers can click, type into or
    // assert on it. waitUntil fails the test if 20 seconds pass first.
    return onNode(hasTestTag(tag))
}
