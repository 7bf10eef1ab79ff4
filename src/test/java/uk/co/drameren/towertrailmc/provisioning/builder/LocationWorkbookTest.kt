/*
 * Checks that a workbook written by LocationWorkbookWriter reads back through
 * LocationWorkbookReader, and that the result can become a protected location package. The first
 * test goes from rows to prepared workbook bytes, then to a parsed workbook, then to a package
 * made by LocationPackageGenerator. It then opens that package with LocationPackageCodec using the
 * same installation code. The other tests cover the blank template and the reader refusing a row
 * whose role rule fails.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.LocationRole

class LocationWorkbookTest {
    /**
     * The first row is a KEY_LOCATION with type WORK and its optional fields filled; the second is
     * a GARAGE with the optional fields left null, so both shapes are read back.
     */
    private val rows = listOf(
        LocationPackageRow("7c9e6679-7425-40de-944b-e07fc1f90ae7", "North Depot", "AB1 2CD", 51.5, -0.1, 150, "WORK", "D-1", null, LocationRole.KEY_LOCATION),
        LocationPackageRow("16fd2706-8baf-433b-82eb-8c7fada847da", "Van Garage", "EF3 4GH", 51.6, -0.2, null, null, null, null, LocationRole.GARAGE),
    )

    @Test
    fun preparedTemplateReadsBackAndBecomesAPackage() {
        // The prepared workbook includes the location id column, which the later
        // hasLocationIdColumn check relies on.
        val workbook = LocationWorkbookReader.read(LocationWorkbookWriter.prepared(rows))
        assertEquals(rows, workbook.rows)
        assertTrue(workbook.hasLocationIdColumn)

        val product = LocationPackageGenerator.newProduct("Depots", "ACME", "Acme Ltd")
        val code = "installation-code-1".toCharArray()
        // Encoding and decoding use the same char array; a different code would not give a
        // Success, and the cast on the next line would then throw.
        val decoded = LocationPackageCodec.decodeProtected(LocationPackageGenerator.create(workbook, product, code), code)
        val manifest = (decoded as LocationPackageDecodeResult.Success).locationPackage.manifest
        // The manifest keeps the product's packageId and reports schema version 2.
        assertEquals(product.packageId to 2, manifest.packageId to manifest.schemaVersion)
        // The package carries the workbook's sourceSha256 unchanged from what the reader computed.
        assertEquals(workbook.sourceSha256, manifest.sourceSha256)
    }

    @Test
    fun templateWithSharedStringsReads() {
        val template = LocationWorkbookWriter.template()
        // An xlsx is a zip archive, and zip entry names are stored uncompressed, so the
        // shared-strings part can be found in the raw bytes.
        assertTrue(template.decodeToString().contains("xl/sharedStrings.xml"))
        assertEquals(emptyList<LocationPackageRow>(), LocationWorkbookReader.read(template).rows)
    }

    @Test
    fun refusesARowThatBreaksItsRoleRule() {
        val error = assertThrows(WorkbookError::class.java) {
            // Only locationType changes from WORK to PERSONAL; the row keeps its KEY_LOCATION
            // role, so the role rule fails.
            LocationWorkbookReader.read(LocationWorkbookWriter.prepared(listOf(rows[0].copy(locationType = "PERSONAL"))))
        }
        // The only data row is reported as Row 2, not by its list index 0.
        assertEquals("Row 2: Key Location requires Location Type WORK.", error.message)
    }
}
