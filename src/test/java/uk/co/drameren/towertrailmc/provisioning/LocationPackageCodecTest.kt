/*
 * Round-trips a location package through its protected encoding, using an installation code. The
 * decoded result must equal the normalized input, so decoding returns normalized rows. The bytes
 * must be recognised as a location package and not as a personal one. A wrong code yields an
 * AUTHENTICATION_FAILED result rather than an exception.
 */
package uk.co.drameren.towertrailmc.provisioning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocationPackageCodecTest {
    private val code = "correct-horse-battery".toCharArray()

    private val locationPackage = LocationPackage(
        LocationPackageManifest(
            packageId = "0f8fad5b-d9cb-469f-a165-70867728950e", packageVersion = "01", schemaVersion = 2,
            displayName = "Depots", publisherId = "ACME", publisherName = "Acme Ltd",
            createdAtEpochMillis = 1_770_000_000_000, sourceSha256 = "ab".repeat(32),
        ),
        listOf(
            LocationPackageRow("7c9e6679-7425-40de-944b-e07fc1f90ae7", "North Depot", "ab1 2cd", 51.5, -0.1, 150, "work", null, null),
            LocationPackageRow("16fd2706-8baf-433b-82eb-8c7fada847da", "Fuel Stop", "EF3 4GH", 51.6, -0.2, null, null, "S-1", "FuelSave"),
        ),
    )

    @Test
    fun protectedPackageOpensOnlyWithItsInstallationCode() {
        val bytes = LocationPackageCodec.encodeProtected(locationPackage, code)
        assertTrue(LocationPackageCodec.isProtectedLocationPackage(bytes))
        assertFalse(ProtectedPersonalPackageCodec.isProtectedPersonalPackage(bytes))

        val opened = LocationPackageCodec.decodeProtected(bytes, code) as LocationPackageDecodeResult.Success
        assertEquals(LocationPackageCodec.normalize(locationPackage), opened.locationPackage)
        // Normalization upper-cases the postcode, so "ab1 2cd" comes back as "AB1 2CD".
        assertEquals("AB1 2CD", opened.locationPackage.rows.first { it.siteName == "North Depot" }.postcode)
        // One row has type "work" and the other has none; these counts follow from those two rows.
        assertEquals(EvidenceCounts(1, 0, 1), opened.locationPackage.rows.evidenceCounts())

        assertEquals(
            LocationPackageDecodeResult.Failure(LocationPackageFailure.AUTHENTICATION_FAILED),
            LocationPackageCodec.decodeProtected(bytes, "wrong-horse-battery".toCharArray()),
        )
    }
}
