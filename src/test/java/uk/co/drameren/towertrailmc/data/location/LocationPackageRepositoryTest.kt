/*
 * Tests LocationPackageRepository through TowerTrailApplication: a site package is built in
 * memory, encoded with LocationPackageCodec under an installation code, previewed, installed,
 * switched off and on, and removed, with its stored file checked under filesDir/location-packages.
 * packageId is drawn once per test instance, so every version in one test shares it and a later
 * version is an upgrade or downgrade of the same package. Damaging the stored file and calling
 * reconcile shows how invalid packages leave lookup. The last test checks that
 * combinedLocationProvider merges package rows and personal rows into one sorted snapshot.
 */
package uk.co.drameren.towertrailmc.data.location

import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.provisioning.LocationPackage
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageFailure
import uk.co.drameren.towertrailmc.provisioning.LocationPackageManifest
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow
import uk.co.drameren.towertrailmc.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class LocationPackageRepositoryTest {
    private lateinit var app: TowerTrailApplication
    private val packageId = UUID.randomUUID().toString()
    private val code = "correct horse battery".toCharArray()

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        app = ApplicationProvider.getApplicationContext()
    }

    /**
     * Versions differ only in packageVersion; row ids are random on every call. Depot A has a
     * lowercase postcode and type "work", Depot B type "WORK", which the lookup test expects
     * normalised.
     */
    private fun sitePackage(version: String) = LocationPackage(
        LocationPackageManifest(
            packageId = packageId, packageVersion = version, schemaVersion = 2, displayName = "North depots",
            publisherId = "fleet", publisherName = "Fleet office", createdAtEpochMillis = 1_700_000_000_000L,
            sourceSha256 = "a".repeat(64),
        ),
        listOf(
            LocationPackageRow(UUID.randomUUID().toString(), "Depot A", "m1 1ae", 53.4811, -2.2374, 150, "work", "D-A", null),
            LocationPackageRow(UUID.randomUUID().toString(), "Depot B", "b1 1bb", 52.4778, -1.9028, null, "WORK", null, "FuelSave"),
        ),
    )

    /**
     * Encodes with a copy so code stays intact for the later previews.
     */
    private fun ttloc(version: String) = LocationPackageCodec.encodeProtected(sitePackage(version), code.copyOf())

    private suspend fun preview(bytes: ByteArray, installationCode: CharArray) =
        app.locationPackageRepository.previewProtected(bytes, installationCode)

    @Test
    fun protectedPackageIsPreviewedInstalledToggledAndRemoved() = runBlocking {
        val repository = app.locationPackageRepository
        val bytes = ttloc("02")
        // A wrong code is refused at preview, before anything is installed.
        val refused = preview(bytes, "wrong code entered".toCharArray())
        assertEquals(LocationPackagePreviewResult.Rejected(LocationPackageFailure.AUTHENTICATION_FAILED), refused)

        val ready = preview(bytes, code.copyOf()) as LocationPackagePreviewResult.Ready
        // Nothing is installed yet, so the preview classifies it as a new install.
        assertEquals(PackageChangeKind.NEW_INSTALL, ready.preview.changeKind)
        assertEquals(
            LocationPackageInstallResult.Installed(packageId, PackageChangeKind.NEW_INSTALL),
            repository.install(ready.preview.locationPackage),
        )
        val installed = repository.observePackages().first().single()
        // Both rows count as work sites, "work" and "WORK" alike, giving a workCount of 2.
        assertEquals(listOf("READY", "02", "2"), listOf(installed.storageState, installed.packageVersion, installed.workCount.toString()))
        assertTrue(installed.isActive)
        // Installing the identical package again changes nothing.
        assertEquals(LocationPackageInstallResult.AlreadyInstalled, repository.install(ready.preview.locationPackage))

        // An older version needs the user's confirmation.
        val older = (preview(ttloc("01"), code.copyOf()) as LocationPackagePreviewResult.Ready).preview
        // Version 01 against installed 02 is a downgrade.
        assertEquals(PackageChangeKind.DOWNGRADE, older.changeKind)
        assertEquals(LocationPackageInstallResult.DowngradeConfirmationRequired, repository.install(older.locationPackage))

        // setActive returns true when it changed the package; the package stays listed but leaves
        // matching and lookup.
        assertTrue(repository.setActive(packageId, false))
        assertFalse(repository.observePackages().first().single().isActive)
        assertTrue(repository.activePackagesForMatching().isEmpty())
        assertTrue(app.combinedLocationProvider.lookupSnapshot().none { it.isActive })
        assertTrue(repository.setActive(packageId, true))
        // Reactivating brings both rows back to matching.
        assertEquals(2, repository.activePackagesForMatching().single().rows.size)

        assertTrue(repository.remove(packageId))
        assertTrue(repository.observePackages().first().isEmpty())
        // Removal deletes the stored .ttdevice file as well as the listing.
        assertTrue(packageFiles().isEmpty())
    }

    @Test
    fun reconcileMarksADamagedStoredPackageInvalid() = runBlocking {
        val repository = app.locationPackageRepository
        val ready = preview(ttloc("01"), code.copyOf()) as LocationPackagePreviewResult.Ready
        repository.install(ready.preview.locationPackage)
        // An intact stored package reconciles with no ids reported.
        assertTrue(repository.reconcile().isEmpty())

        val file = packageFiles().single()
        // Adds one to the last byte, wrapping through toByte, so the stored bytes no longer match
        // what was installed.
        val damaged = file.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        file.writeBytes(damaged)

        // reconcile returns the ids of the packages it found damaged.
        assertEquals(listOf(packageId), repository.reconcile())
        assertEquals("INVALID", repository.observePackages().first().single().storageState)
        // An INVALID package is no longer offered for lookup.
        assertTrue(repository.installedPackagesForLookup().isEmpty())
    }

    @Test
    fun lookupSnapshotOffersPackageRowsAndPersonalRows() = runBlocking {
        val ready = preview(ttloc("01"), code.copyOf()) as LocationPackagePreviewResult.Ready
        app.locationPackageRepository.install(ready.preview.locationPackage)
        val homeId = UUID.randomUUID().toString()
        app.activityLocationRepository.savePersonalLocation(
            ProtectedPersonalRow(homeId, "Home", "CF10 1EP", 51.4816, -3.1769, null, "PERSONAL", null, LocationRole.HOME),
        )

        val references = app.combinedLocationProvider.lookupSnapshot()

        // Two package rows plus one personal row.
        assertEquals(3, references.size)
        val home = references.single { it.ownership == LocationOwnership.PERSONAL_REPOSITORY }
        // A personal row's stable key is "personal:" followed by its id.
        assertEquals(listOf("personal:$homeId", "Home", "HOME"), listOf(home.stableKey, home.siteName, home.role))
        val depot = references.single { it.siteName == "Depot A" }
        // "m1 1ae" and "work" come back uppercased as M1 1AE and WORK.
        assertEquals(listOf(packageId, "M1 1AE", "WORK"), listOf(depot.packageId, depot.postcode, depot.locationType))
        // The 150 given on Depot A's row.
        assertEquals(150, depot.gateContinuationRadiusMeters)
        assertTrue(references.all { it.isActive })
        // The snapshot is already ordered by stableKey.
        assertEquals(references.map { it.stableKey }.sorted(), references.map { it.stableKey })
    }

    /**
     * listFiles returns null when the folder does not exist, which orEmpty turns into an empty
     * list.
     */
    private fun packageFiles(): List<File> =
        File(app.filesDir, "location-packages").listFiles()?.filter { it.name.endsWith(".ttdevice") }.orEmpty()
}
