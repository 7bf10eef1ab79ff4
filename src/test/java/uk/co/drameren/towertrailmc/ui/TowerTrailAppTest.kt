/*
 * Drives the whole app through MainActivity with Compose test lookups by test tag or text. Each
 * test sets up what it needs first: it answers the personal-setup offer, or creates a vehicle and
 * readings through the app's mileage repository. It then launches the activity and checks the
 * start screen, the menu routes, back-navigation targets or the unsaved-changes dialog. The rule
 * chain places AppHost outside the empty Compose rule, and ActivityScenario starts the activity
 * itself.
 */
package uk.co.drameren.towertrailmc.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.AppHost
import uk.co.drameren.towertrailmc.MainActivity
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.navigation.menuRoutes

@RunWith(RobolectricTestRunner::class)
class TowerTrailAppTest {
    /**
     * An empty rule owns no activity; ActivityScenario.launch supplies it in each test.
     */
    private val compose = createEmptyComposeRule()

    /**
     * AppHost is the outer rule, so whatever it sets up surrounds the Compose rule's whole
     * lifetime.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    /**
     * Read on each use, so it returns the application of the test being run.
     */
    private val app get() = ApplicationProvider.getApplicationContext<TowerTrailApplication>()

    @Test
    fun startsOnTheMileageEntryScreenWithNoData() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            // With no personal database the setup offer is shown once; Later closes it for good.
            compose.waitForTag("personal_setup_later")
            compose.onNode(hasTestTag("personal_setup_later")).performClick()
            compose.onNode(hasTestTag("personal_setup_later")).assertDoesNotExist()
            // Tapping Later stores offered=true in the personal_setup preferences, the same flag
            // answerPersonalSetupOffer writes.
            assertTrue(app.getSharedPreferences("personal_setup", Context.MODE_PRIVATE).getBoolean("offered", false))
        }
    }

    @Test
    fun theMenuReachesEveryTopLevelRoute() {
        // The offer is marked as answered before launch, so it does not block the menu.
        answerPersonalSetupOffer()
        val screens = mapOf(
            AppRoute.MILEAGE to hasTestTag("mileage_empty_state"),
            AppRoute.ODOMETER_READINGS to hasTestTag("odometer_readings"),
            AppRoute.ACTIVITY to hasTestTag("activity_screen"),
            AppRoute.REVIEW to hasTestTag("review_queue"),
            AppRoute.VEHICLE_DETAILS to hasTestTag("vehicle_list"),
            AppRoute.EXPORT to hasTestTag("export_screen"),
            AppRoute.HELP to hasText("Activity and mileage"),
            AppRoute.SETTINGS to hasTestTag("settings_list"),
        )
        // A route added to menuRoutes without an entry in this map makes the test fail here rather
        // than skipping it.
        assertTrue(screens.keys == menuRoutes.toSet())
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            for (route in menuRoutes.reversed()) {
                // The route name becomes the tag suffix; for example ODOMETER_READINGS opens
                // "menu_odometer_readings".
                compose.openFromMenu(route.name.lowercase())
                // getValue cannot miss here, because the key sets were checked equal above.
                compose.waitForNode(screens.getValue(route))
            }
        }
    }

    @Test
    fun startsOnTheSavedVehiclesTimelineAndBackClosesTheApp() {
        answerPersonalSetupOffer()
        // With a saved vehicle and a closing reading, the app opens on the vehicle timeline
        // instead of the empty mileage screen.
        val vehicleId = createVehicle()
        runBlocking { app.mileageRepository.saveClosingReading(ClosingReadingInput(vehicleId, LocalDate.of(2025, 1, 2), 1_040, null)) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForTag("vehicle_timeline")
            compose.onNode(hasText("AB12 CDE", substring = true)).assertExists()
            scenario.onActivity { activity ->
                activity.onBackPressedDispatcher.onBackPressed()
                // Back on the start screen finishes the activity and does not go to another
                // screen.
                assertTrue(activity.isFinishing)
            }
        }
    }

    @Test
    fun backFromPagesOpenedOnAListReturnsToThatList() {
        answerPersonalSetupOffer()
        val vehicleId = createVehicle()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForTag("vehicle_timeline")
            compose.openFromMenu("odometer_readings")
            // Rows in the readings list are tagged with the vehicle id, which is how the vehicle
            // just created is found.
            compose.onNode(hasTestTag("readings_vehicle_$vehicleId")).performClick()
            compose.waitForTag("vehicle_timeline")
            scenario.onActivity { activity ->
                activity.onBackPressedDispatcher.onBackPressed()
                // Here back returns to the readings list, because the timeline was opened from it.
                assertFalse(activity.isFinishing)
            }
            compose.waitForTag("odometer_readings")
            // A vehicle form opened from Vehicle details goes back to that list.
            compose.openFromMenu("vehicle_details")
            compose.onNode(hasTestTag("vehicle_add")).performClick()
            compose.waitForTag("vehicle_form")
            scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForTag("vehicle_list")
        }
    }

    @Test
    fun leavingADirtyFormAsksBeforeDiscarding() {
        answerPersonalSetupOffer()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForTag("mileage_empty_state")
            compose.onNode(hasTestTag("mileage_enter_details")).performClick()
            compose.waitForTag("vehicle_form")
            // Typing into the first text field makes the vehicle form dirty.
            compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("AB12 CDE")
            // Cancel keeps the form and what was typed.
            compose.openFromMenu("settings")
            compose.onNode(hasText("Discard unsaved changes?")).assertExists()
            compose.onNode(hasText("Cancel")).performClick()
            compose.onNode(hasTestTag("vehicle_form")).assertExists()
            // Confirming goes where the user asked to go, here Mileage Entry by the home logo.
            compose.onNode(hasTestTag("home_logo")).performClick()
            // The confirm button names the destination the user picked, here the home logo's
            // Mileage Entry.
            compose.onNode(hasText("Discard changes and go to Mileage Entry")).performClick()
            compose.waitForTag("mileage_empty_state")
            compose.onNode(hasTestTag("vehicle_form")).assertDoesNotExist()
        }
    }

    /**
     * The cast throws if the repository does not report Success, which ends the test at setup.
     */
    private fun createVehicle(): String = runBlocking {
        val details = VehicleDetailsInput("AB12 CDE", "Van", null, null, null, null, null)
        (app.mileageRepository.createVehicle(NewVehicleInput(details, LocalDate.of(2025, 1, 1), 1_000)) as MileageWriteResult.Success).id
    }
}
