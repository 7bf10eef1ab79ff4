/*
 * Walks ProvisioningViewModel through importing a passphrase-protected Personal package. The test
 * encodes a two-row package with a known code and registers its bytes as the content of a document
 * URI. It then calls selectPersonalPackage, submitPassphrase and confirmImport in that order,
 * waiting after each call for importSession to reach AwaitingPassphrase, then Preview, then
 * Message. The view model and the collector that keeps uiState live are both lazy, so neither is
 * built until the test body first uses them, which is after the AppHost rule has run.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.AppHost
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalManifest
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackage
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackageCodec
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow
import uk.co.drameren.towertrailmc.tracking.waitUntil

/** Personal locations: a protected Personal database chosen as a document is opened with its code and installed. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningViewModelTest {
    @get:Rule
    val host = AppHost()

    /**
     * A getter, so the application is looked up on each use and never during construction of the
     * test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    private val viewModel by lazy {
        // The factory's second argument is a lambda that calls freezeHistoricalEndpoints on the
        // mileage repository. This test makes no assertion about it.
        ProvisioningViewModelFactory(app.activityLocationRepository) { app.mileageRepository.freezeHistoricalEndpoints() }
            .create(ProvisioningViewModel::class.java)
    }
    // The screen's subscription: uiState is shared only while collected.
    private val screen by lazy { CoroutineScope(Dispatchers.Main).launch { viewModel.uiState.collect {} } }

    /**
     * Cancelling the collector stops the shared uiState once the test ends.
     */
    @After
    fun leave() = screen.cancel()

    @Test
    fun opensAPersonalDatabaseWithItsCodeAndInstallsIt() {
        val personal = ProtectedPersonalPackage(
            ProtectedPersonalManifest(
                datasetId = UUID.randomUUID().toString(), packageVersion = "01", schemaVersion = 2,
                displayName = ProtectedPersonalPackageCodec.DISPLAY_NAME, publisherId = ProtectedPersonalPackageCodec.PUBLISHER_ID,
                publisherName = ProtectedPersonalPackageCodec.PUBLISHER_NAME, createdAtEpochMillis = 1_770_000_000_000,
                sourceSha256 = "cd".repeat(32),
            ),
            listOf(
                ProtectedPersonalRow(UUID.randomUUID().toString(), "Home", "AB1 2CD", 51.5, -0.1, null, "PERSONAL", null, LocationRole.HOME),
                ProtectedPersonalRow(UUID.randomUUID().toString(), "Corner Shop", "AB1 3EF", 51.51, -0.11, 80, "PERSONAL", null, LocationRole.SHOP),
            ),
        )
        // The package is locked with CODE as a CharArray, and the same CODE is submitted later, so
        // the passphrase step succeeds.
        val bytes = ProtectedPersonalPackageCodec.encodeProtected(personal, CODE.toCharArray())
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apersonal.ttpers")
        // A supplier is registered instead of a single stream, so each open of the URI gets a
        // fresh stream over the same bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(bytes) }
        // Touching screen builds the lazy collector, which launch starts at once; calling start()
        // on the already running job only forces that lazy creation before the first action.
        screen.start()

        viewModel.selectPersonalPackage(app, document)
        awaitSession { it is ImportSession.AwaitingPassphrase }
        viewModel.submitPassphrase(CODE.toCharArray())
        awaitSession { it is ImportSession.Preview }
        viewModel.confirmImport()
        awaitSession { it is ImportSession.Message }
        // The whole Message value is compared: the text counts both rows, and the flag is true.
        assertEquals(ImportSession.Message("Personal locations are ready (2 rows).", true), viewModel.uiState.value.importSession)
        // The location list fills separately from the session message, so the test polls until
        // exactly the two site names appear.
        waitUntil { viewModel.uiState.value.locations.map { it.siteName }.toSet() == setOf("Home", "Corner Shop") }
    }

    /**
     * Polls until the current importSession satisfies done.
     */
    private fun awaitSession(done: (ImportSession) -> Boolean) = waitUntil { done(viewModel.uiState.value.importSession) }

    private companion object {
        /**
         * The one code used both to encode the package and to unlock it.
         */
        const val CODE = "personal-code-42"
    }
}
