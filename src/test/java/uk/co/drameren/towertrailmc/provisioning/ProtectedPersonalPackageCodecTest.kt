/*
 * Round-trips the personal locations package through its passphrase-protected encoding. The
 * encoded bytes begin with the eight-byte FORMAT marker that isProtectedPersonalPackage
 * recognises. Decoding with the right passphrase gives back the normalized package, and a wrong
 * passphrase gives AUTHENTICATION_FAILED. The manifest's display name and publisher fields come
 * from the codec's own constants.
 */
package uk.co.drameren.towertrailmc.provisioning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtectedPersonalPackageCodecTest {
    private val personal = ProtectedPersonalPackage(
        ProtectedPersonalManifest(
            datasetId = "6ba7b810-9dad-11d1-80b4-00c04fd430c8", packageVersion = "03", schemaVersion = 2,
            displayName = ProtectedPersonalPackageCodec.DISPLAY_NAME, publisherId = ProtectedPersonalPackageCodec.PUBLISHER_ID,
            publisherName = ProtectedPersonalPackageCodec.PUBLISHER_NAME, createdAtEpochMillis = 1_770_000_000_000,
            sourceSha256 = "cd".repeat(32),
        ),
        listOf(
            ProtectedPersonalRow("9b2d3c1e-1111-4c3a-9e0f-2a4b6c8d0e1f", "Home", "AB1 2CD", 51.5, -0.1, null, "PERSONAL", null, LocationRole.HOME),
            ProtectedPersonalRow("9b2d3c1e-2222-4c3a-9e0f-2a4b6c8d0e1f", "Corner Shop", "AB1 3EF", 51.51, -0.11, 80, "PERSONAL", null, LocationRole.SHOP),
        ),
    )

    @Test
    fun personalDatabaseRoundTripsAndRefusesAWrongPassphrase() {
        val bytes = ProtectedPersonalPackageCodec.encodeProtected(personal, "my-security-code".toCharArray())
        assertTrue(ProtectedPersonalPackageCodec.isProtectedPersonalPackage(bytes))
        // This comparison holds only while FORMAT encodes to exactly eight bytes in UTF-8.
        assertEquals(ProtectedPersonalPackageCodec.FORMAT, bytes.copyOf(8).decodeToString())

        val opened = ProtectedPersonalPackageCodec.decodeProtected(bytes, "my-security-code".toCharArray())
        assertEquals(
            ProtectedPersonalDecodeResult.Success(ProtectedPersonalPackageCodec.normalize(personal)),
            opened,
        )
        // homeCount is not passed when the manifest is built; it comes out as 1, matching the
        // single row with role HOME.
        assertEquals(1, (opened as ProtectedPersonalDecodeResult.Success).personalPackage.manifest.homeCount)
        assertEquals(
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.AUTHENTICATION_FAILED),
            ProtectedPersonalPackageCodec.decodeProtected(bytes, "not-my-security-code".toCharArray()),
        )
    }
}
