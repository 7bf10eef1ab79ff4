/*
 * Converts a location package to a canonical binary payload and back, and can wrap that payload in
 * a protected envelope keyed by an installation code. On encode, prepare normalizes and sorts the
 * rows, serializes them once, and rebuilds the manifest's hash and counts from those bytes before
 * validating. encodePayload then writes the manifest fields followed by the row bytes, and
 * encodeProtected seals the result. Decoding runs the same path backwards: open the envelope,
 * check the payload magic and version, read the manifest, decode rows by payload version, then
 * recheck the row hash and validation. Writers and readers share the framing helpers at the end of
 * the file, so their field order must stay identical.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException

object LocationPackageCodec {
    /**
     * A single envelope instance handles recognition, sealing and opening, so every protected
     * package carries the same magic and mode descriptors.
     */
    private val envelope = PackageEnvelope(
        magic = "TTLOC001",
        version = ENVELOPE_VERSION,
        installMode = "READ_ONLY_REFERENCE",
        protectionMode = "INSTALL_CODE_AES_GCM",
    )
    /**
     * Every payload starts with these eight bytes, and decodePayload rejects any payload that does
     * not.
     */
    private val payloadMagic = "TTLPAY01".encodeToByteArray()
    /**
     * Default randomness for encodeProtected; callers may pass their own instance.
     */
    private val secureRandom = SecureRandom()

    /**
     * A shorter code makes encodeProtected throw, and makes decodeProtected report an
     * authentication failure without touching the envelope.
     */
    const val MIN_INSTALLATION_CODE_LENGTH = 12
    const val KDF_ITERATIONS = 310_000
    /**
     * Upper bound on the length prefix of the row block read back by decodePayload; 33,554,432 is
     * 32 × 1024 × 1024.
     */
    const val MAX_PACKAGE_BYTES = 33_554_432
    const val ENVELOPE_VERSION = 1
    // Version 2 added the row role to the row payload; version 1 rows decode with LocationRole.NONE.
    const val PAYLOAD_VERSION = 2
    /**
     * The oldest payload version decodePayload still accepts.
     */
    private const val LEGACY_PAYLOAD_VERSION = 1

    fun isProtectedLocationPackage(bytes: ByteArray): Boolean = envelope.recognizes(bytes)

    /**
     * Returns exactly the package that encodeProtected and encodeDevicePayload would serialize.
     */
    fun normalize(locationPackage: LocationPackage): LocationPackage =
        prepare(locationPackage).locationPackage

    /**
     * Sorting by locationId makes the row bytes, and so rowsSha256, independent of input order:
     * rows given as "b","a" always encode as "a","b".
     */
    private fun prepare(locationPackage: LocationPackage): PackagePayload {
        val rows = locationPackage.rows
            .map(LocationPackageValidation::normalize)
            .sortedBy(LocationPackageRow::locationId)
        // The rows are encoded once here, and the same bytes are hashed and later embedded, so the
        // stored hash always matches the written block.
        val encodedRows = encodeRows(rows)
        val counts = rows.evidenceCounts()
        val manifest = locationPackage.manifest
        // The derived manifest fields overwrite whatever the caller supplied; for example,
        // packageId " Abc " becomes "abc".
        val normalized = locationPackage.copy(
            manifest = manifest.copy(
                packageId = manifest.packageId.trim().lowercase(),
                packageVersion = manifest.packageVersion.trim(),
                displayName = manifest.displayName.trim(),
                publisherId = manifest.publisherId.trim(),
                publisherName = manifest.publisherName.trim(),
                sourceSha256 = manifest.sourceSha256.lowercase(),
                rowsSha256 = sha256Hex(encodedRows),
                rowCount = rows.size,
                workCount = counts.work,
                personalCount = counts.personal,
                zeroEvidenceCount = counts.none,
                warnings = manifest.warnings.map(String::trim),
            ),
            rows = rows,
        )
        val issues = LocationPackageValidation.validate(normalized)
        // An invalid package throws IllegalArgumentException whose message joins the issue
        // messages, so nothing invalid is ever encoded.
        require(issues.isEmpty()) { issues.joinToString { it.message } }
        return PackagePayload(normalized, encodedRows)
    }

    fun encodeProtected(
        locationPackage: LocationPackage,
        installationCode: CharArray,
        random: SecureRandom = secureRandom,
    ): ByteArray {
        require(installationCode.size >= MIN_INSTALLATION_CODE_LENGTH)
        val payload = prepare(locationPackage)
        return envelope.seal(encodePayload(payload), installationCode, random)
    }

    fun decodeProtected(
        bytes: ByteArray,
        installationCode: CharArray,
    ): LocationPackageDecodeResult {
        // A code that is too short gets the same result as a wrong code, so callers cannot tell
        // the two cases apart.
        if (installationCode.size < MIN_INSTALLATION_CODE_LENGTH) {
            return LocationPackageDecodeResult.Failure(LocationPackageFailure.AUTHENTICATION_FAILED)
        }
        return try {
            val plaintext = envelope.open(bytes, installationCode)
            // The decrypted bytes are zeroed once decoding finishes, whether it succeeds or
            // throws.
            try {
                decodeDevicePayload(plaintext)
            } finally {
                plaintext.fill(0)
            }
        } catch (e: AEADBadTagException) {
            LocationPackageDecodeResult.Failure(LocationPackageFailure.AUTHENTICATION_FAILED)
        } catch (e: UnsupportedEnvelopeException) {
            LocationPackageDecodeResult.Failure(LocationPackageFailure.UNSUPPORTED_ENVELOPE)
        } catch (e: Exception) {
            LocationPackageDecodeResult.Failure(LocationPackageFailure.CORRUPT_PACKAGE)
        }
    }

    fun encodeDevicePayload(locationPackage: LocationPackage): ByteArray =
        encodePayload(prepare(locationPackage))

    /**
     * The checks run in order: schema range first, then row hash and validation. Any parse
     * exception also becomes INVALID_CONTENT.
     */
    fun decodeDevicePayload(bytes: ByteArray): LocationPackageDecodeResult = try {
        val payload = decodePayload(bytes)
        when {
            payload.locationPackage.manifest.schemaVersion !in LocationPackageValidation.LEGACY_SCHEMA_VERSION..LocationPackageValidation.CURRENT_SCHEMA_VERSION -> LocationPackageDecodeResult.Failure(
                LocationPackageFailure.UNSUPPORTED_SCHEMA,
            )
            // The hash is recomputed over the row bytes exactly as read, not re-encoded, so any
            // change to the row block is caught.
            !payload.locationPackage.manifest.rowsSha256.equals(
                sha256Hex(payload.encodedRows),
                ignoreCase = true,
            ) || LocationPackageValidation.validate(payload.locationPackage).isNotEmpty() ->
                LocationPackageDecodeResult.Failure(LocationPackageFailure.INVALID_CONTENT)
            else -> LocationPackageDecodeResult.Success(payload.locationPackage)
        }
    } catch (e: Exception) {
        LocationPackageDecodeResult.Failure(LocationPackageFailure.INVALID_CONTENT)
    }

    /**
     * The field order here must match decodePayload exactly. Each hash is written as 32 raw bytes,
     * and hexToBytes requires 64 hex characters.
     */
    private fun encodePayload(payload: PackagePayload): ByteArray =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                output.write(payloadMagic)
                output.writeInt(PAYLOAD_VERSION)
                val manifest = payload.locationPackage.manifest
                output.writeString(manifest.packageId)
                output.writeString(manifest.packageVersion)
                output.writeInt(manifest.schemaVersion)
                output.writeString(manifest.displayName)
                output.writeString(manifest.publisherId)
                output.writeString(manifest.publisherName)
                output.writeLong(manifest.createdAtEpochMillis)
                output.write(manifest.sourceSha256.hexToBytes())
                output.write(manifest.rowsSha256.hexToBytes())
                output.writeInt(manifest.rowCount)
                output.writeInt(manifest.workCount)
                output.writeInt(manifest.personalCount)
                output.writeInt(manifest.zeroEvidenceCount)
                output.writeInt(manifest.warnings.size)
                manifest.warnings.forEach(output::writeString)
                // The row block gets an int length prefix, which decodePayload reads back with
                // readBytes.
                output.writeBytes(payload.encodedRows)
            }
            buffer.toByteArray()
        }

    private fun decodePayload(bytes: ByteArray): PackagePayload =
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            val magic = input.readExact(payloadMagic.size)
            require(magic.contentEquals(payloadMagic))
            val payloadVersion = input.readInt()
            // Versions 1 and 2 are accepted, and the version is passed on to decodeRows to decide
            // whether a role field is present.
            require(payloadVersion in LEGACY_PAYLOAD_VERSION..PAYLOAD_VERSION)
            val manifest = LocationPackageManifest(
                packageId = input.readString(),
                packageVersion = input.readString(),
                schemaVersion = input.readInt(),
                displayName = input.readString(),
                publisherId = input.readString(),
                publisherName = input.readString(),
                createdAtEpochMillis = input.readLong(),
                sourceSha256 = input.readExact(32).toHexString(),
                rowsSha256 = input.readExact(32).toHexString(),
                rowCount = input.readInt().also { require(it in 1..LocationPackageValidation.MAX_ROWS) },
                workCount = input.readInt(),
                personalCount = input.readInt(),
                zeroEvidenceCount = input.readInt(),
                warnings = List(input.readInt().also { require(it in 0..LocationPackageValidation.MAX_WARNINGS) }) { input.readString() },
            )
            val rows = input.readBytes(MAX_PACKAGE_BYTES)
            // Any bytes after the row block make the payload invalid.
            require(input.available() == 0)
            PackagePayload(
                locationPackage = LocationPackage(manifest, decodeRows(rows, manifest.rowCount, payloadVersion)),
                encodedRows = rows,
            )
        }

    /**
     * Rows are written field by field in a fixed order, with the role stored by its enum name.
     */
    private fun encodeRows(rows: List<LocationPackageRow>): ByteArray =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { output ->
                rows.forEach { row ->
                    output.writeString(row.locationId)
                    output.writeString(row.siteName)
                    output.writeString(row.postcode)
                    output.writeDouble(row.latitude)
                    output.writeDouble(row.longitude)
                    output.writeNullableInt(row.gateContinuationRadiusMeters)
                    output.writeNullableString(row.locationType)
                    output.writeString(row.role.name)
                    output.writeNullableString(row.externalSiteId)
                    output.writeNullableString(row.sourceFlag)
                }
            }
            buffer.toByteArray()
        }

    /**
     * Reads exactly rowCount rows and then requires the block to be fully consumed, so a manifest
     * count that disagrees with the bytes fails.
     */
    private fun decodeRows(bytes: ByteArray, rowCount: Int, payloadVersion: Int): List<LocationPackageRow> =
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            List(rowCount) {
                LocationPackageRow(
                    locationId = input.readString(),
                    siteName = input.readString(),
                    postcode = input.readString(),
                    latitude = input.readDouble(),
                    longitude = input.readDouble(),
                    gateContinuationRadiusMeters = input.readNullableInt(),
                    locationType = input.readNullableString(),
                    role = if (payloadVersion >= 2) parseLocationRole(input.readString()) else LocationRole.NONE,
                    externalSiteId = input.readNullableString(),
                    sourceFlag = input.readNullableString(),
                )
            }.also { require(input.available() == 0) }
        }

    /**
     * Keeps the encoded rows beside the package so hashing and writing use identical bytes.
     */
    private data class PackagePayload(
        val locationPackage: LocationPackage,
        val encodedRows: ByteArray,
    )
}

/**
 * The limit is 8192 UTF-8 bytes, not characters: "é" counts as 2 bytes and is written with the
 * prefix 2.
 */
fun DataOutputStream.writeString(value: String) {
    val bytes = value.encodeToByteArray()
    require(bytes.size <= 8 * 1024)
    writeInt(bytes.size)
    write(bytes)
}

fun DataOutputStream.writeNullableString(value: String?) {
    // A boolean flag comes first; a null costs a single byte and writes no value.
    writeBoolean(value != null)
    if (value != null) writeString(value)
}

fun DataOutputStream.writeNullableInt(value: Int?) {
    writeBoolean(value != null)
    if (value != null) writeInt(value)
}

/**
 * Writes an int length prefix and the raw bytes; readBytes is the counterpart.
 */
fun DataOutputStream.writeBytes(value: ByteArray) {
    writeInt(value.size)
    write(value)
}

fun DataInputStream.readString(): String {
    val length = readInt()
    // Mirrors the writer's 8192-byte limit, so a negative or oversized prefix is rejected.
    require(length in 0..8 * 1024)
    return readExact(length).decodeToString()
}

fun DataInputStream.readNullableString(): String? =
    if (readBoolean()) readString() else null

fun DataInputStream.readNullableInt(): Int? =
    if (readBoolean()) readInt() else null

fun DataInputStream.readBytes(maximum: Int): ByteArray {
    val length = readInt()
    // The caller-supplied maximum bounds the prefix before readExact checks it against the
    // remaining input.
    require(length in 0..maximum)
    return readExact(length)
}

// Rejects lengths larger than what the stream still has buffered.
fun DataInputStream.readExact(length: Int): ByteArray {
    // Because the length is checked before allocation, a corrupt huge length fails without
    // allocating a buffer.
    require(length >= 0 && length <= available())
    val output = ByteArray(length)
    readFully(output)
    return output
}

/**
 * Produces a 64-character hex string; manifest hashes are compared to it case-insensitively.
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .toHexString()

fun String.hexToBytes(): ByteArray {
    // Exactly 64 hex characters are required, giving the 32 bytes the payload format expects.
    require(length == 64)
    return hexToByteArray()
}
