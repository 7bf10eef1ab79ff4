package uk.co.drameren.towertrailmc.ui.developer

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.builder.LocationWorkbookWriter
import uk.co.drameren.towertrailmc.ui.awaitMain

/** Developer tools: a workbook chosen as a document becomes a protected, verified Location Package. */
@RunWith(RobolectricTestRunner::class)
class LocationGeneratorViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    private val viewModel = LocationGeneratorViewModelFactory(app).create(LocationGeneratorViewModel::class.java)

    @Test
    fun readsAWorkbookAndGeneratesAPackageOnlyForMatchingCodes() {
        val rows = listOf(
            LocationPackageRow(UUID.randomUUID().toString(), "North Depot", "SW1A 1AA", 51.501, -0.142, 150, "WORK", "N1", null),
            LocationPackageRow(UUID.randomUUID().toString(), "Fuel Stop", "EC1A 1BB", 51.52, -0.1, null, null, null, "fuelsave"),
        )
        val workbook = File(app.filesDir, "sites.xlsx").apply { writeBytes(LocationWorkbookWriter.prepared(rows)) }
        viewModel.selectWorkbook(Uri.fromFile(workbook))
        awaitMain("the workbook") { viewModel.state.value.progress == null }
        assertEquals(2, viewModel.state.value.workbook?.rowCount)

        viewModel.editDraft { copy(displayName = "Depots", publisherId = "towertrail", publisherName = "TowerTrail") }
        viewModel.generate("installation-code".toCharArray(), "installation-codf".toCharArray())
        assertEquals(GeneratorNotice("The installation codes do not match.", true), viewModel.state.value.notice)
        assertNull(viewModel.state.value.generated)

        viewModel.generate("installation-code".toCharArray(), "installation-code".toCharArray())
        awaitMain("the package") { viewModel.state.value.progress == null }
        val product = viewModel.state.value.generated!!
        assertEquals("TOWERTRAIL-DEPOTS-v01.ttloc", viewModel.suggestedFileName(GeneratorDocument.PACKAGE))

        // The picker hands back a document provider's content URI; the streams stand for the document.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Adepots.ttloc")
        val saved = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, saved)
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(saved.toByteArray()) }
        viewModel.save(GeneratorDocument.PACKAGE, document)
        awaitMain("the save") { viewModel.state.value.progress == null }
        assertEquals(GeneratorNotice("Saved and verified the Location Package.", false), viewModel.state.value.notice)
        val decoded = LocationPackageCodec.decodeProtected(saved.toByteArray(), "installation-code".toCharArray())
        assertTrue("$decoded", decoded is LocationPackageDecodeResult.Success)
        val pkg = (decoded as LocationPackageDecodeResult.Success).locationPackage
        assertEquals(product.packageId, pkg.manifest.packageId)
        assertEquals(setOf("North Depot", "Fuel Stop"), pkg.rows.map { it.siteName }.toSet())
    }
}
