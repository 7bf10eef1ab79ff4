/*
 * Tests ActivityLocationRepository on personal locations: single rows are saved and deleted under
 * the one-Home rule, and whole protected Personal packages are classified and installed. Each
 * package is encoded with ProtectedPersonalPackageCodec and decoded straight back, so the
 * repository gets the package as decodeProtected returns it, not the object the test built.
 * classifyPersonalImport and replaceProtectedPersonal are checked together: a package installs
 * once, a repeat is AlreadyInstalled, and changed rows or another dataset from the same source are
 * refused.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalDecodeResult
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalManifest
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackage
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackageCodec
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

@RunWith(RobolectricTestRunner::class)
class ActivityLocationRepositoryTest {
    private val database = ActivityDatabase.create(ApplicationProvider.getApplicationContext())
    private val repository = ActivityLocationRepository(database)

    @After fun close() = database.close()

    /**
     * The id digit ends a fixed UUID-shaped string and the postcode, so row 3 ends in ...03 and
     * has postcode AB3 2CD; longitude is always -1.5.
     */
    private fun row(id: Int, name: String, latitude: Double, role: LocationRole, type: String = "PERSONAL") =
        ProtectedPersonalRow("00000000-0000-4000-8000-00000000000$id", name, "AB$id 2CD", latitude, -1.5, null, type, null, role)

    private val home = row(1, "Home", 52.0, LocationRole.HOME)

    @Test fun personalLocationSavesRefusesSecondHomeAndDeletes() = runBlocking {
        repository.savePersonalLocation(home)
        val shop = row(2, "Corner Shop", 52.1, LocationRole.HOME)
        // A location that is not saved yet cannot take Home from the saved one.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.savePersonalLocation(shop) } }
        // The same row saves once it no longer claims Home.
        repository.savePersonalLocation(shop.copy(role = LocationRole.SHOP))
        assertEquals(2, repository.observePersonalDatabase().first()!!.rowCount)
        // The Home location cannot be deleted, while the Shop one on the next line can.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repository.deletePersonalLocation(home.personalId) } }
        repository.deletePersonalLocation(shop.personalId)
        // The surviving row equals the row that was saved, so saving keeps every field.
        assertEquals(listOf(home), repository.observeEditableLocations().first())
    }

    private fun encodedPackage(datasetId: String, version: String, rows: List<ProtectedPersonalRow>): ProtectedPersonalPackage {
        // Every package built here carries the same final manifest value, so two datasets from
        // this helper look like one source file, which protectedPersonalReplacementRules relies
        // on.
        val manifest = ProtectedPersonalManifest(datasetId, version, 2, "My Locations", "PERSONAL", "Personal", 1_741_075_200_000L, "ab".repeat(32))
        val code = "correct horse battery".toCharArray()
        // Encoding gets a copy so the original code array is still available for decodeProtected,
        // whatever encodeProtected does with its argument.
        val bytes = ProtectedPersonalPackageCodec.encodeProtected(ProtectedPersonalPackage(manifest, rows), code.copyOf())
        // The cast fails the test if decoding does not succeed.
        return (ProtectedPersonalPackageCodec.decodeProtected(bytes, code) as ProtectedPersonalDecodeResult.Success).personalPackage
    }

    @Test fun protectedPersonalPackageInstallsOnce() = runBlocking {
        // Four rows: one HOME, one SHOP and two with no role.
        val rows = listOf(home, row(2, "Shop", 52.1, LocationRole.SHOP), row(3, "Gym", 52.2, LocationRole.NONE), row(4, "Park", 52.3, LocationRole.NONE))
        val personal = encodedPackage("11111111-1111-4111-8111-111111111111", "01", rows)
        assertEquals(PersonalImportRelationship.NEW, repository.classifyPersonalImport(personal))
        val installed = repository.replaceProtectedPersonal(personal) as DatasetInstallResult.Installed
        assertEquals(DatasetMetadata(personal.manifest.datasetId, 2, 4, 0, 1, 3), installed.metadata)
        // Matching sees every installed row, including the two without a role.
        assertEquals(rows.size, repository.personalSnapshotForMatching().locations.size)
        assertEquals(PersonalImportRelationship.ALREADY_INSTALLED, repository.classifyPersonalImport(personal))
        // A second install of the identical package changes nothing and reports AlreadyInstalled.
        assertEquals(DatasetInstallResult.AlreadyInstalled, repository.replaceProtectedPersonal(personal))
    }

    @Test fun protectedPersonalReplacementRules() = runBlocking {
        val first = encodedPackage("11111111-1111-4111-8111-111111111111", "01", listOf(home))
        repository.replaceProtectedPersonal(first)
        // Same dataset and version with other rows: a conflict unless the user confirms.
        val edited = encodedPackage("11111111-1111-4111-8111-111111111111", "01", listOf(home.copy(siteName = "My Home")))
        // Without confirmReplacement the changed rows under the same dataset and version are
        // refused.
        assertEquals(DatasetInstallResult.DatasetConflict, repository.replaceProtectedPersonal(edited))
        // Another dataset made from the same source file was already processed.
        val other = encodedPackage("22222222-2222-4222-8222-222222222222", "01", listOf(home))
        // Even with confirmation, a different dataset id built from the same source is refused
        // with this message.
        assertEquals(
            DatasetInstallResult.Failure("This exact Personal file was already processed."),
            repository.replaceProtectedPersonal(other, confirmReplacement = true),
        )
        // The refused replacement left the first dataset installed.
        assertEquals(first.manifest.datasetId, repository.personalDatabaseForExport()!!.manifest.datasetId)
    }
}
