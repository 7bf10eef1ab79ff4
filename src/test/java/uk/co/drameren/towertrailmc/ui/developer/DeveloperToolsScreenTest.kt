/*
 * Drives the hidden developer tools through the UI to make a location package from a workbook and
 * save it. Robolectric's content resolver serves sampleWorkbook bytes at one URI and records
 * writes to another, and pickDocument answers each document-picker request. The screen is reached
 * by tapping Settings' About seven times; the test then fills in the product fields and the
 * installation code twice, generates, and saves. It finally decodes the saved bytes itself with
 * the same code to check the manifest and rows.
 */
package uk.co.drameren.towertrailmc.ui.developer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.function.Supplier
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.AppHost
import uk.co.drameren.towertrailmc.MainActivity
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult
import uk.co.drameren.towertrailmc.ui.answerPersonalSetupOffer
import uk.co.drameren.towertrailmc.ui.openFromMenu
import uk.co.drameren.towertrailmc.ui.sampleWorkbook
import uk.co.drameren.towertrailmc.ui.waitForNode
import uk.co.drameren.towertrailmc.ui.waitForTag

@RunWith(RobolectricTestRunner::class)
class DeveloperToolsScreenTest {
    private val compose = createEmptyComposeRule()

    /**
     * AppHost wraps the Compose rule, as in the app tests, and the activity comes from
     * ActivityScenario.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    /** Answers the document picker the screen just opened, as the system's picker would. */
    private fun ActivityScenario<MainActivity>.pickDocument(uri: Uri) = onActivity { activity ->
        val shadow = shadowOf(activity)
        // Takes the intent the screen last started for a result and returns RESULT_OK with the
        // chosen URI, so it must run only after the picker was opened.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPickedWorkbookIsSummarisedAndThePackageMadeFromItDecodes() {
        answerPersonalSetupOffer()
        val workbook = Uri.parse("content://documents.test/workbook.xlsx")
        val saved = Uri.parse("content://documents.test/package.ttloc")
        // Collects whatever the screen writes to the saved URI, for both the screen's own check
        // and the final decode.
        val savedBytes = ByteArrayOutputStream()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val resolver = shadowOf(activity.contentResolver)
                val bytes = sampleWorkbook()
                // A supplier hands out a fresh stream on each open, so the workbook can be read
                // more than once.
                resolver.registerInputStreamSupplier(workbook, Supplier { ByteArrayInputStream(bytes) })
                resolver.registerOutputStream(saved, savedBytes)
                // The saved URI is also readable, serving the bytes written so far; the screen's
                // "verified" notice depends on reading the package back.
                resolver.registerInputStreamSupplier(saved, Supplier { ByteArrayInputStream(savedBytes.toByteArray()) })
            }
            // Developer tools open after seven taps on About in Settings.
            compose.waitForTag("menu_button")
            compose.openFromMenu("settings")
            // About may be off screen, so the settings list is scrolled to it before the taps.
            compose.onNode(hasTestTag("settings_list")).performScrollToNode(hasTestTag("settings_about"))
            repeat(7) { compose.onNode(hasTestTag("settings_about")).performClick() }
            compose.waitForTag("developer_select_workbook")

            compose.onNode(hasTestTag("developer_select_workbook")).performClick()
            scenario.pickDocument(workbook)
            compose.waitForTag("developer_workbook")
            // The sample workbook holds one row, so the summary reports 1 location row.
            compose.onNode(hasText("1 location rows")).assertExists()

            compose.onNode(hasTestTag("developer_tools_list")).performScrollToNode(hasTestTag("developer_display_name"))
            compose.onNode(hasTestTag("developer_display_name")).performTextInput("North Depots")
            compose.onNode(hasTestTag("developer_publisher_id")).performTextInput("towertrail-test")
            compose.onNode(hasTestTag("developer_publisher_name")).performTextInput("TowerTrail test")
            compose.onNode(hasTestTag("developer_tools_list")).performScrollToNode(hasTestTag("developer_generate"))
            // The code is 17 characters, above the 12-character minimum, and it is entered
            // identically in both fields.
            compose.onNode(hasTestTag("developer_code")).performTextInput(CODE)
            compose.onNode(hasTestTag("developer_code_repeat")).performTextInput(CODE)
            compose.onNode(hasTestTag("developer_generate")).performClick()
            compose.waitForTag("developer_generated")

            compose.onNode(hasTestTag("developer_tools_list")).performScrollToNode(hasTestTag("developer_save_package"))
            compose.onNode(hasTestTag("developer_save_package")).performClick()
            // This answers the save picker opened by the tap above.
            scenario.pickDocument(saved)
            compose.onNode(hasTestTag("developer_tools_list")).performScrollToNode(hasTestTag("developer_status"))
            // The notice appears only after the package was written and checked, so waiting for it
            // also waits for the write.
            compose.waitForNode(hasTestTag("developer_notice") and hasText("Saved and verified the Location Package."))
        }
        // Decoding with the same code proves the bytes on disk form a valid protected package; any
        // other result makes the next line's cast throw.
        val decoded = LocationPackageCodec.decodeProtected(savedBytes.toByteArray(), CODE.toCharArray())
        decoded as LocationPackageDecodeResult.Success
        assertEquals("North Depots", decoded.locationPackage.manifest.displayName)
        // The single site name comes from sampleWorkbook's row.
        assertEquals(listOf("North Depot"), decoded.locationPackage.rows.map { it.siteName })
    }

    private companion object {
        /**
         * Shared by the two entry fields and the final decode, so all three always match.
         */
        const val CODE = "developer-code-42"
    }
}
