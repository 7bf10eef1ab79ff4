/*
 * Converts a personal location package to and from a security-code-protected byte form, and checks
 * its contents. Encoding runs prepare, which normalizes rows and manifest, recomputes the rows
 * hash and role counts, and rejects anything validate reports. It then builds a binary payload and
 * passes it to PackageEnvelope.seal. Decoding opens the envelope, parses the payload and its row
 * block, and compares the stored rows hash with one computed over the received row bytes. It then
 * runs validate again, and exceptions along the way become LocationPackageFailure results instead
 * of propagating.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.AEADBadTagException

object ProtectedPersonalPackageCodec {
    /**
     * Format tag that, with ENVELOPE_VERSION and the two type strings, configures the shared
     * envelope used for recognizing, sealing and opening.
     */
    const val FORMAT = "TTPERS02"
    const val PAYLOAD_VERSION = 3
    const val ENVELOPE_VERSION = 2
    /**
     * Enforced both ways: encodeProtected throws IllegalArgumentException for a shorter code,
     * while decodeProtected returns AUTHENTICATION_FAILED without touching the envelope.
     */
    const val MIN_SECURITY_CODE_LENGTH = 12
    const val KDF_ITERATIONS = 310_000
    /**
     * Upper bound handed to readBytes when reading the row block out of a decrypted payload.
     */
    const val MAX_PACKAGE_BYTES = 32 * 1024 * 1024
    const val PUBLISHER_ID = "PERSONAL"
    const val PUBLISHER_NAME = "Personal"
    const val DISPLAY_NAME = "My Locations"

    /**
     * decodePayload accepts payload versions 2 and 3 and reads the same fields for both, since it
     * does not branch on the version read.
     */
    private const val LEGACY_PAYLOAD_VERSION = 2
    private val envelope = PackageEnvelope(
        FORMAT,
        ENVELOPE_VERSION,
        "PERSONAL_DATABASE",
        "SECURITY_CODE_AES_GCM"
    )
    /**
     * Written first in every payload and checked first on decode, before any field is parsed.
     */
    private val payloadMagic = "TTPPAY02".encodeToByteArray()
    /**
     * Exactly two digits from 01 to 99: "07" matches, while "7", "00" and "100" do not.
     */
    private val version = Regex("^(0[1-9]|[1-9][0-9])$")
    /**
     * A SHA-256 digest as 64 hex characters in either case; encodePayload stores it as 32 raw
     * bytes.
     */
    private val hash = Regex("^[0-9a-f]{64}$", RegexOption.IGNORE_CASE)
    private val secureRandom = SecureRandom()

    fun isProtectedPersonalPackage(bytes: ByteArray): Boolean = envelope.recognizes(bytes)

    /**
     * Returns the canonical form encodeProtected would write, and throws IllegalArgumentException
     * if that form fails validate.
     */
    fun normalize(personalPackage: ProtectedPersonalPackage): ProtectedPersonalPackage =
        prepare(personalPackage).personalPackage

    /**
     * Collects every problem instead of stopping at the first; an empty list is what prepare and
     * decodePayload require before going on.
     */
    fun validate(personalPackage: ProtectedPersonalPackage): List<String> {
        val issues = mutableListOf<String>()
        val manifest = personalPackage.manifest
        if (runCatching { UUID.fromString(manifest.datasetId) }.isFailure) {
            issues += "Dataset ID must be a UUID."
        }
        if (!version.matches(manifest.packageVersion)) {
            issues += "Package version must be 01 through 99."
        }
        if (manifest.schemaVersion !in 1..2) {
            issues += "Unsupported schema."
        }
        // prepare only trims these, so "Personal " becomes valid but "personal" never does.
        if (manifest.displayName != DISPLAY_NAME ||
            manifest.publisherId != PUBLISHER_ID ||
            manifest.publisherName != PUBLISHER_NAME
        ) {
            issues += "Protected Personal metadata is not canonical."
        }
        if (manifest.createdAtEpochMillis <= 0) {
            issues += "Created time is invalid."
        }
        if (!hash.matches(manifest.sourceSha256) || !hash.matches(manifest.rowsSha256)) {
            issues += "Hash is invalid."
        }
        // Rows must number 1 to 100,000 and match the manifest's rowCount.
        if (personalPackage.rows.isEmpty() || personalPackage.rows.size > 100_000 ||
            manifest.rowCount != personalPackage.rows.size
        ) {
            issues += "Row count is invalid."
        }
        // With one Home every other row is personal, so 5 rows need homeCount 1 and personalCount
        // 4.
        if (manifest.homeCount != 1 || manifest.personalCount != personalPackage.rows.size - 1) {
            issues += "Role counts are invalid."
        }
        // IDs are compared lowercased, so two rows differing only in letter case count as
        // duplicates.
        val ids = LinkedHashSet<String>()
        var homes = 0
        personalPackage.rows.forEachIndexed { index, row ->
            val label = "Row ${index + 2}"
            if (runCatching { UUID.fromString(row.personalId) }.isFailure ||
                !ids.add(row.personalId.lowercase())
            ) {
                issues += "$label has an invalid or duplicate PERSONAL_ID."
            }
            if (!row.siteName.bounded() || row.siteName.isBlank()) {
                issues += "$label has an invalid Site Name."
            }
            if (!row.postcode.bounded() || row.postcode.isBlank()) {
                issues += "$label has an invalid Postcode."
            }
            if (!row.latitude.isFinite() || row.latitude !in -90.0..90.0) {
                issues += "$label has invalid latitude."
            }
            if (!row.longitude.isFinite() || row.longitude !in -180.0..180.0) {
                issues += "$label has invalid longitude."
            }
            // A null radius passes, and so does zero; only negative values are reported.
            if (row.gateContinuationRadiusMeters?.let { it < 0 } == true) {
                issues += "$label has invalid gate radius."
            }
            // Location Type may be blank; only its length is checked.
            if (!row.locationType.bounded()) {
                issues += "$label Location Type is too long."
            }
            // A null External Site ID passes; only an over-long one is reported.
            if (row.externalSiteId?.bounded() == false) {
                issues += "$label External Site ID is invalid."
            }
            // Only HOME, NONE and SHOP are accepted, and each HOME adds to the count checked after
            // the loop.
            when (row.role) {
                LocationRole.HOME -> homes++
                LocationRole.NONE, LocationRole.SHOP -> Unit
                else -> issues += "$label has a Role which is not valid for the Personal database."
            }
        }
        if (homes != 1) {
            issues += "Exactly one Home is required."
        }
        return issues
    }

    /**
     * random goes to seal, so callers may supply their own generator; otherwise the shared
     * instance is used.
     */
    fun encodeProtected(
        personalPackage: ProtectedPersonalPackage,
        securityCode: CharArray,
        random: SecureRandom = secureRandom
    ): ByteArray {
        require(securityCode.size >= MIN_SECURITY_CODE_LENGTH)
        // prepare throws IllegalArgumentException on invalid content before anything is sealed.
        return envelope.seal(encodePayload(prepare(personalPackage)), securityCode, random)
    }

    fun decodeProtected(
        bytes: ByteArray,
        securityCode: CharArray
    ): ProtectedPersonalDecodeResult {
        if (securityCode.size < MIN_SECURITY_CODE_LENGTH) {
            return ProtectedPersonalDecodeResult.Failure(
                LocationPackageFailure.AUTHENTICATION_FAILED
            )
        }
        return try {
            val plaintext = envelope.open(bytes, securityCode)
            // The finally clears the plaintext whether parsing returns or throws.
            try {
                decodePayload(plaintext)
            } finally {
                // Wipe the decrypted payload once it has been parsed.
                plaintext.fill(0)
            }
        } catch (_: AEADBadTagException) {
            // A wrong security code or altered sealed bytes reach here as a failed GCM tag check.
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.AUTHENTICATION_FAILED)
        } catch (_: UnsupportedEnvelopeException) {
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.UNSUPPORTED_ENVELOPE)
        } catch (_: Exception) {
            // Covers other exceptions from opening; decodePayload catches its own exceptions and
            // returns INVALID_CONTENT, so parse errors never arrive here.
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.CORRUPT_PACKAGE)
        }
    }

    /**
     * Rows are trimmed and case-folded, then sorted by personalId so input order does not change
     * the row bytes or their hash. The manifest's hash and counts are then derived from those
     * rows.
     */
    private fun prepare(personalPackage: ProtectedPersonalPackage): PackagePayload {
        val rows = personalPackage.rows
            .map { row ->
                row.copy(
                    personalId = row.personalId.trim().lowercase(),
                    siteName = row.siteName.trim(),
                    postcode = row.postcode.trim().uppercase(),
                    locationType = normalizeLocationType(row.locationType) ?: "",
                    externalSiteId = row.externalSiteId?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
            .sortedBy { it.personalId }
        val homes = rows.count { it.role == LocationRole.HOME }
        val encodedRows = encodeRows(rows)
        val manifest = personalPackage.manifest.copy(
            datasetId = personalPackage.manifest.datasetId.trim().lowercase(),
            packageVersion = personalPackage.manifest.packageVersion.trim(),
            displayName = personalPackage.manifest.displayName.trim(),
            publisherId = personalPackage.manifest.publisherId.trim(),
            publisherName = personalPackage.manifest.publisherName.trim(),
            sourceSha256 = personalPackage.manifest.sourceSha256.lowercase(),
            rowsSha256 = sha256Hex(encodedRows),
            rowCount = rows.size,
            homeCount = homes,
            personalCount = rows.size - homes
        )
        val normalized = personalPackage.copy(manifest = manifest, rows = rows)
        // Validation runs on the normalized values, so trimming and case folding happen before the
        // checks.
        val issues = validate(normalized)
        if (issues.isNotEmpty()) {
            throw IllegalArgumentException(issues.joinToString())
        }
        // The encoded rows travel with the package so encodePayload writes exactly the bytes that
        // were hashed.
        return PackagePayload(normalized, encodedRows)
    }

    /**
     * Writes magic, version and manifest fields in a fixed order, then the row block;
     * decodePayload must read them back in the same order.
     */
    private fun encodePayload(payload: PackagePayload): ByteArray =
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { data ->
                data.write(payloadMagic)
                data.writeInt(PAYLOAD_VERSION)
                val manifest = payload.personalPackage.manifest
                data.writeString(manifest.datasetId)
                data.writeString(manifest.packageVersion)
                data.writeInt(manifest.schemaVersion)
                data.writeString(manifest.displayName)
                data.writeString(manifest.publisherId)
                data.writeString(manifest.publisherName)
                data.writeLong(manifest.createdAtEpochMillis)
                data.write(manifest.sourceSha256.hexToBytes())
                data.write(manifest.rowsSha256.hexToBytes())
                data.writeInt(manifest.rowCount)
                data.writeInt(manifest.homeCount)
                data.writeInt(manifest.personalCount)
                data.writeBytes(payload.encodedRows)
            }
            // Read after the DataOutputStream has been closed, which flushes it.
            output.toByteArray()
        }

    private fun decodePayload(bytes: ByteArray): ProtectedPersonalDecodeResult = try {
        val data = DataInputStream(ByteArrayInputStream(bytes))
        require(data.readExact(payloadMagic.size).contentEquals(payloadMagic))
        val payloadVersion = data.readInt()
        // Only payload versions 2 and 3 are accepted.
        require(payloadVersion in LEGACY_PAYLOAD_VERSION..PAYLOAD_VERSION)
        // Kotlin evaluates these arguments in the order written, which matches the write order in
        // encodePayload.
        val manifest = ProtectedPersonalManifest(
            datasetId = data.readString(),
            packageVersion = data.readString(),
            schemaVersion = data.readInt(),
            displayName = data.readString(),
            publisherId = data.readString(),
            publisherName = data.readString(),
            createdAtEpochMillis = data.readLong(),
            sourceSha256 = data.readExact(32).toHexString(),
            rowsSha256 = data.readExact(32).toHexString(),
            rowCount = data.readInt().also { require(it in 1..100_000) },
            homeCount = data.readInt(),
            personalCount = data.readInt()
        )
        val encodedRows = data.readBytes(MAX_PACKAGE_BYTES)
        var personalPackage = ProtectedPersonalPackage(manifest, decodeRows(encodedRows))
        // Any bytes left after the row block make the payload invalid.
        require(data.available() == 0)
        // The stored hash is compared case-insensitively with the hash of the row bytes as
        // received.
        if (!personalPackage.manifest.rowsSha256.equals(sha256Hex(encodedRows), true)) {
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.INVALID_CONTENT)
        } else if (validate(personalPackage).isEmpty()) {
            ProtectedPersonalDecodeResult.Success(personalPackage)
        } else {
            ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.INVALID_CONTENT)
        }
    } catch (_: Exception) {
        // Failed require checks, truncated reads and malformed rows all end here as
        // INVALID_CONTENT.
        ProtectedPersonalDecodeResult.Failure(LocationPackageFailure.INVALID_CONTENT)
    }

    /**
     * Writes the row count, then each row's fields in order, with the role stored by its enum
     * name.
     */
    private fun encodeRows(rows: List<ProtectedPersonalRow>): ByteArray =
        ByteArrayOutputStream().use { output ->
            DataOutputStream(output).use { data ->
                data.writeInt(rows.size)
                rows.forEach { row ->
                    data.writeString(row.personalId)
                    data.writeString(row.siteName)
                    data.writeString(row.postcode)
                    data.writeDouble(row.latitude)
                    data.writeDouble(row.longitude)
                    data.writeNullableInt(row.gateContinuationRadiusMeters)
                    data.writeString(row.locationType)
                    data.writeNullableString(row.externalSiteId)
                    // Read back through parseLocationRole on decode.
                    data.writeString(row.role.name)
                }
            }
            output.toByteArray()
        }

    private fun decodeRows(bytes: ByteArray): List<ProtectedPersonalRow> =
        DataInputStream(ByteArrayInputStream(bytes)).use { data ->
            val count = data.readInt()
            // A count outside 1 to 100,000 throws before any row is read.
            require(count in 1..100_000)
            val rows = ArrayList<ProtectedPersonalRow>(count)
            repeat(count) {
                rows += ProtectedPersonalRow(
                    personalId = data.readString(),
                    siteName = data.readString(),
                    postcode = data.readString(),
                    latitude = data.readDouble(),
                    longitude = data.readDouble(),
                    gateContinuationRadiusMeters = data.readNullableInt(),
                    locationType = data.readString(),
                    externalSiteId = data.readNullableString(),
                    role = parseLocationRole(data.readString())
                )
            }
            // Bytes left after the declared rows make the block invalid.
            require(data.available() == 0)
            rows
        }

    /**
     * Measures UTF-8 bytes rather than characters, so 3,000 three-byte characters (9,000 bytes)
     * exceed the 8,192 limit.
     */
    private fun String.bounded(): Boolean = encodeToByteArray().size <= 8192

    /**
     * Pairs the normalized package with the row bytes whose hash its manifest holds.
     */
    private data class PackagePayload(
        val personalPackage: ProtectedPersonalPackage,
        val encodedRows: ByteArray
    )
}
