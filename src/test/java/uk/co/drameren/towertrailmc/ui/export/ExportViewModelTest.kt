/*
 * Drives ExportViewModel end to end on Robolectric, over the same application database that
 * recordDrive writes raw IN_VEHICLE transitions into. Each test asks the view model for an
 * Activity evidence export of one day, then polls uiState until isWorking clears, because
 * request() and save() finish asynchronously. Sharing is checked through the chooser the activity
 * was asked to start and the single file it points at under the cache. Saving is checked through
 * uiState.pendingSave, which a SAVE request fills with the prepared artifact, and through the
 * bytes that save() writes into the chosen document.
 */
package uk.co.drameren.towertrailmc.ui.export

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.export.ExportDelivery
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.tracking.waitUntil

/** ExportViewModel over the application's export repository: prepare, then share or save. */
@RunWith(RobolectricTestRunner::class)
class ExportViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    /**
     * Built through the factory over the application's own export repository, so preparation reads
     * the rows that recordDrive inserts.
     */
    private val viewModel = ExportViewModelFactory(app.exportRepository).create(ExportViewModel::class.java)
    // The screen's context is the activity's: the share sheet is started from it.
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The same date is both the start and the end of the request, so the range covers exactly that
     * one day.
     */
    private val day = LocalDate.of(2024, 3, 5)
    private val request = ExportRequest(ExportProduct.ACTIVITY_EVIDENCE, day, day, applicationVersion = "test")

    @Test
    fun preparesAnExportAndSharesItFromAFileInTheShareCache() {
        // Without this drive the day has no Activity evidence, and preparation fails, as the
        // second test shows.
        recordDrive()
        viewModel.request(activity, request, ExportDelivery.SHARE)
        // The assertions below are valid only once isWorking is false and the work has finished.
        waitUntil { !viewModel.uiState.value.isWorking }
        assertEquals("The Android share screen opened.", viewModel.uiState.value.message)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT, and the file's URI travels in
        // that inner intent's EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The authority is the package name plus export-files, so the URI comes from the app's own
        // content provider and is not a plain file path.
        assertEquals("${app.packageName}.export-files", uri.authority)
        // single throws unless exactly one file exists under export-share, and that file's name
        // must match the URI's last segment.
        val shared = File(app.cacheDir, "export-share").walk().single { it.isFile }
        assertEquals(uri.lastPathSegment, shared.name)
        // generateSequence stops at the first null nextEntry, which yields every entry name in the
        // archive.
        val entries = ZipInputStream(shared.inputStream()).use { zip -> generateSequence { zip.nextEntry }.map { it.name }.toList() }
        assertTrue(entries.toString(), "manifest.json" in entries)
    }

    @Test
    fun savesThePreparedExportToTheChosenDocumentAndShowsAFailedPreparation() {
        // This first SAVE runs before any drive is recorded, so preparation reports the
        // empty-range error and does not set pendingSave.
        viewModel.request(activity, request, ExportDelivery.SAVE)
        waitUntil { !viewModel.uiState.value.isWorking }
        assertEquals("There is no Activity evidence in the selected range.", viewModel.uiState.value.error)

        recordDrive()
        viewModel.request(activity, request, ExportDelivery.SAVE)
        waitUntil { !viewModel.uiState.value.isWorking }
        // The artifact is kept here so that its name and bytes can be compared after saving.
        val artifact = viewModel.uiState.value.pendingSave!!
        // The picker hands back a document provider's content URI; its stream stands for the document.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Achosen.zip")
        // Registering the stream makes the shadow content resolver hand it out for this URI, so
        // the test can read back exactly what save wrote.
        val written = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(document, it) }
        viewModel.save(activity, document)
        waitUntil { !viewModel.uiState.value.isWorking }
        assertEquals("${artifact.fileName} was saved.", viewModel.uiState.value.message)
        // A successful save is expected to clear the pending artifact.
        assertNull(viewModel.uiState.value.pendingSave)
        assertArrayEquals(artifact.bytes, written.toByteArray())
    }

    @Test
    fun savingOverALargerDocumentLeavesOnlyTheExport() {
        recordDrive()
        viewModel.request(activity, request, ExportDelivery.SAVE)
        waitUntil { !viewModel.uiState.value.isWorking }
        val artifact = viewModel.uiState.value.pendingSave!!
        // The file starts at twice the export's size, filled with ones. For an export of 1,000
        // bytes that is 2,000 bytes, and a write that did not truncate would leave 1,000 trailing
        // ones behind, failing the comparison.
        val document = File(app.filesDir, "chosen.zip").apply { writeBytes(ByteArray(artifact.bytes.size * 2) { 1 }) }
        viewModel.save(activity, Uri.fromFile(document))
        waitUntil { !viewModel.uiState.value.isWorking }
        assertArrayEquals(artifact.bytes, document.readBytes())
    }

    /** An IN_VEHICLE enter at 09:00 and exit at 09:40, London time, on [day]. */
    private fun recordDrive() = runBlocking {
        // 9 * 60 = 540 minutes after local midnight is 09:00, and 9 * 60 + 40 = 580 minutes is
        // 09:40.
        listOf(ActivityRecognitionCodes.ENTER to 9 * 60, ActivityRecognitionCodes.EXIT to 9 * 60 + 40).forEach { (transition, minute) ->
            val at = day.atStartOfDay(ZoneId.of("Europe/London")).plusMinutes(minute.toLong()).toInstant().toEpochMilli()
            // The identifiers embed the transition code, which keeps the ENTER and EXIT rows
            // distinct. Every time field is derived from at.
            app.activityDerivationRepository.insertRawTransition(
                RawActivityTransition("drive-$transition", "drive-$transition", "drive", ActivityRecognitionCodes.IN_VEHICLE,
                    transition, at * 1_000_000, at, at + 1_000, 1_000, at + 1_000),
            )
        }
    }
}
