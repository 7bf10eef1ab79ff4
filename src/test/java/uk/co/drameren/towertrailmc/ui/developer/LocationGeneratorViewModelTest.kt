/*
 * Checks the view model's installation-code rule without any UI. A workbook file is written to the
 * app's files directory and selected, and the test waits until loading clears progress. It sets
 * the product draft and calls generate twice with codes that should be refused. Each refusal
 * leaves an error notice and produces no package.
 */
package uk.co.drameren.towertrailmc.ui.developer

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.tracking.waitUntil
import uk.co.drameren.towertrailmc.ui.sampleWorkbook

/** Developer tools' installation-code rule (the whole job runs in DeveloperToolsScreenTest). */
@RunWith(RobolectricTestRunner::class)
class LocationGeneratorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    /**
     * Built through its factory, as the screen would build it.
     */
    private val viewModel = LocationGeneratorViewModelFactory(app).create(LocationGeneratorViewModel::class.java)

    @Test
    fun generatesNothingUnlessTheTwoCodesMatchAndAreLongEnough() {
        val workbook = File(app.filesDir, "sites.xlsx").apply { writeBytes(sampleWorkbook()) }
        viewModel.selectWorkbook(Uri.fromFile(workbook))
        // selectWorkbook loads in the background; progress returning to null marks the end of the
        // load.
        waitUntil { viewModel.state.value.progress == null }
        viewModel.editDraft { copy(displayName = "Depots", publisherId = "towertrail", publisherName = "TowerTrail") }

        // The two codes differ only in the last character, which is enough to be refused as a
        // mismatch.
        viewModel.generate("installation-code".toCharArray(), "installation-codf".toCharArray())
        assertEquals(GeneratorNotice("The installation codes do not match.", true), viewModel.state.value.notice)
        // "short-code" has 10 characters and matches, so only the length rule can refuse it.
        viewModel.generate("short-code".toCharArray(), "short-code".toCharArray())
        assertEquals(GeneratorNotice("Use at least 12 characters for the installation code.", true), viewModel.state.value.notice)
        // Neither refused attempt produced a package.
        assertNull(viewModel.state.value.generated)
    }
}
