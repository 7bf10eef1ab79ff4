/*
 * Launches MainActivity under Robolectric and drives three screens through Compose test tags. The
 * first is the Activity history list, over a journey and a travel stop derived from inserted raw
 * transitions. The second is the Settings notification switch, checked against the tracking
 * controller's status. The third is the end of the Help page. Each test first answers the personal
 * setup offer, then waits for the empty mileage state before opening a screen from the menu.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotEquals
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
import uk.co.drameren.towertrailmc.domain.time.ActivityDiagnosticDayPolicy
import uk.co.drameren.towertrailmc.ui.answerPersonalSetupOffer
import uk.co.drameren.towertrailmc.ui.openFromMenu
import uk.co.drameren.towertrailmc.ui.waitForTag

/** Activity history, Settings and Help as the app shows them. */
@RunWith(RobolectricTestRunner::class)
class ActivitySettingsHelpScreensTest {
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain makes AppHost the outer rule, so it wraps the compose rule on both the way in and
     * the way out.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<TowerTrailApplication>()

    @Test
    fun activityHistoryListsAJourneyATravelStopAndARawTransitionAndOpensTheJourney() {
        answerPersonalSetupOffer()
        // A 40-minute IN_VEHICLE drive early in today's diagnostic day, derived as the app does.
        val dayStart = ActivityDiagnosticDayPolicy.windowFor(ActivityDiagnosticDayPolicy.dateFor(Instant.now())).start.toEpochMilli()
        val repository = app.activityDerivationRepository
        // fullRebuild derives journeys and travel stops from the raw rows, and the first value of
        // each observed flow is read only after it has run.
        val (journey, stop) = runBlocking {
            // The drive runs from 10 to 50 minutes after the diagnostic day starts, that is
            // 600,000 and 3,000,000 milliseconds later, 40 minutes apart.
            listOf(ActivityRecognitionCodes.ENTER to 10L, ActivityRecognitionCodes.EXIT to 50L).forEach { (transition, minutes) ->
                val at = dayStart + minutes * 60_000
                repository.insertRawTransition(
                    RawActivityTransition("drive-$transition", "drive-$transition", "drive", ActivityRecognitionCodes.IN_VEHICLE,
                        transition, at * 1_000_000, at, at + 1_000, 1_000, at + 1_000),
                )
            }
            repository.fullRebuild()
            // single() fails unless exactly one journey was derived. Of the travel stops, only the
            // first is used.
            repository.observeCurrentSmartJourneys().first().single() to repository.observeCurrentTravelStops().first().first()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            compose.openFromMenu("activity")
            compose.waitForTag("activity_screen")
            // inList waits and scrolls, so each of these calls both asserts that a row is listed
            // and brings it into view. Travel stops and raw transitions appear only after their
            // toggles are clicked.
            compose.inList("activity_screen", "smart_journey_${journey.smartJourneyId}")
            compose.inList("activity_screen", "toggle_travel_stops").performClick()
            compose.inList("activity_screen", "travel_stop_${stop.derivedEntryId}")
            compose.inList("activity_screen", "toggle_raw_transitions").performClick()
            // Raw rows are tagged by transition id, here drive- followed by the EXIT code, as
            // recordDrive-style inserts name them.
            compose.inList("activity_screen", "raw_transition_drive-${ActivityRecognitionCodes.EXIT}")
            // Clicking the journey last navigates to its detail, which the detail list's tag
            // confirms.
            compose.inList("activity_screen", "smart_journey_${journey.smartJourneyId}").performClick()
            compose.waitForTag("journey_detail_list")
        }
    }

    @Test
    fun settingsNotificationSwitchReachesTheTrackingController() {
        answerPersonalSetupOffer()
        // The flag is read before launch, so the test only needs it to flip, whatever its starting
        // value.
        val before = app.trackingController.status.value.notificationIndicatorEnabled
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            compose.openFromMenu("settings")
            compose.waitForTag("settings_list")
            compose.onNode(hasTestTag("settings_tracking_notification_toggle")).performClick()
            // The switch's effect reaches the controller asynchronously, hence the wait of up to 5
            // seconds before the assertion.
            compose.waitUntil(5_000) { app.trackingController.status.value.notificationIndicatorEnabled != before }
            assertNotEquals(before, app.trackingController.status.value.notificationIndicatorEnabled)
        }
    }

    @Test
    fun helpEndsWithTheAppInformationCard() {
        answerPersonalSetupOffer()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            compose.openFromMenu("help")
            // The card sits at the end of the scrollable Help page, so it is scrolled into view
            // before its text is matched.
            compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("app_information_card"))
            // hasAnyAncestor limits both text matches to nodes inside the app information card.
            compose.onNode(hasText("TowerTrail MC for Android") and hasAnyAncestor(hasTestTag("app_information_card"))).assertExists()
            compose.onNode(hasText("Version 1.0") and hasAnyAncestor(hasTestTag("app_information_card"))).assertExists()
        }
    }
}
