/*
 * Keeps location packages as encrypted files in an app-private directory, one file per package,
 * named by a random UUID plus a fixed suffix. write normalizes and encodes a package, encrypts it
 * with an AES-GCM key held in the Android Keystore, then decrypts and decodes the result to
 * confirm the package id before an AtomicFile write. read only accepts names shaped like the ones
 * write produces, and it returns a package only when the decrypted id matches the caller's id.
 * deleteUnreferenced removes every stored package whose name is not in a given set, including
 * AtomicFile leftovers. All public calls switch to Dispatchers.IO.
 */
package uk.co.drameren.towertrailmc.data.location

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.drameren.towertrailmc.provisioning.LocationPackage
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult

class LocationPackageStore(context: Context) {
    /**
     * Created at construction so later File calls under it have a parent directory; an existing
     * directory is left as it is.
     */
    private val directory = File(context.filesDir, DIRECTORY_NAME).apply { mkdirs() }

    suspend fun write(locationPackage: LocationPackage): LocationPackageWriteResult =
        withContext(Dispatchers.IO) {
            try {
                // A normalize failure maps to Invalid instead of Failure, so callers can tell bad
                // content apart from a storage error.
                val normalizedPackage = runCatching { LocationPackageCodec.normalize(locationPackage) }
                    .getOrElse { return@withContext LocationPackageWriteResult.Invalid("Location package content is invalid.") }
                val fileName = newFileName()
                val plaintext = LocationPackageCodec.encodeDevicePayload(normalizedPackage)
                // Plaintext buffers are wiped as soon as they are no longer needed.
                val encrypted = try {
                    encrypt(plaintext)
                } finally {
                    plaintext.fill(0)
                }
                // Round-trip the encrypted bytes before anything is written to disk.
                val verificationBytes = decrypt(encrypted)
                val verified = try {
                    val decoded = LocationPackageCodec.decodeDevicePayload(verificationBytes)
                    decoded is LocationPackageDecodeResult.Success &&
                        decoded.locationPackage.manifest.packageId == normalizedPackage.manifest.packageId
                } finally {
                    verificationBytes.fill(0)
                }
                if (!verified) {
                    return@withContext LocationPackageWriteResult.Failure("Package verification failed.")
                }
                writeAtomically(fileName, encrypted)
                LocationPackageWriteResult.Written(fileName)
            } catch (cancellation: CancellationException) {
                // CancellationException is an Exception, so without this branch the catch below
                // would turn coroutine cancellation into a Failure result.
                throw cancellation
            } catch (_: Exception) {
                LocationPackageWriteResult.Failure("Package could not be stored. Existing packages were preserved.")
            }
        }

    suspend fun read(deviceFileName: String, expectedPackageId: String): LocationPackage? =
        withContext(Dispatchers.IO) {
            // Rejects anything that is not a UUID plus the suffix, so names such as "../x" or
            // "notes.txt" never reach File(directory, name).
            if (!isSafeFileName(deviceFileName)) return@withContext null
            val file = AtomicFile(File(directory, deviceFileName))
            if (!file.baseFile.exists()) return@withContext null
            // A tampered file makes GCM authentication throw, and a header or length problem makes
            // require throw; runCatching turns every one of these into null.
            runCatching {
                val plaintext = decrypt(file.readFully())
                try {
                    plaintext
                        .let(LocationPackageCodec::decodeDevicePayload)
                        .let { (it as? LocationPackageDecodeResult.Success)?.locationPackage }
                        ?.takeIf { it.manifest.packageId == expectedPackageId }
                } finally {
                    plaintext.fill(0)
                }
            }.getOrNull()
        }

    suspend fun delete(deviceFileName: String, expectedPackageId: String): Boolean =
        withContext(Dispatchers.IO) {
            if (!isSafeFileName(deviceFileName)) return@withContext false
            val file = AtomicFile(File(directory, deviceFileName))
            val existed = file.baseFile.exists()
            file.delete()
            // Returns true only when a file was present and is now gone, so a missing file returns
            // false.
            existed && !file.baseFile.exists()
        }

    /**
     * Returns how many distinct base names were deleted; entries whose names don't match the
     * stored pattern are never touched.
     */
    suspend fun deleteUnreferenced(referencedFileNames: Set<String>): Int = withContext(Dispatchers.IO) {
        (directory.listFiles() ?: emptyArray())
            .filter(File::isFile)
            .mapNotNull { atomicBaseNameOrNull(it.name) }
            .distinct()
            .filterNot(referencedFileNames::contains)
            .count { fileName ->
                val file = File(directory, fileName)
                AtomicFile(file).delete()
                !file.exists()
            }
    }

    private fun newFileName(): String = "${UUID.randomUUID()}$FILE_SUFFIX"
    /**
     * UUID.fromString throws on malformed text, and runCatching turns that throw into false.
     */
    private fun isSafeFileName(value: String): Boolean =
        value.endsWith(FILE_SUFFIX) &&
            runCatching { UUID.fromString(value.removeSuffix(FILE_SUFFIX)) }.isSuccess
    /**
     * Maps AtomicFile's temporary and backup names back to the base name, so "id.ttdevice.bak" and
     * "id.ttdevice.new" both give "id.ttdevice" and distinct() deletes it once.
     */
    private fun atomicBaseNameOrNull(name: String): String? {
        val baseName = when {
            name.endsWith("$FILE_SUFFIX.bak") -> name.removeSuffix(".bak")
            name.endsWith("$FILE_SUFFIX.new") -> name.removeSuffix(".new")
            else -> name
        }
        return baseName.takeIf(::isSafeFileName)
    }

    private fun writeAtomically(fileName: String, bytes: ByteArray) {
        val file = AtomicFile(File(directory, fileName))
        val output = file.startWrite()
        try {
            output.write(bytes)
            // The sync flushes the bytes to storage before finishWrite replaces the base file; on
            // error failWrite discards the partial write and any earlier file stays in place.
            output.fd.sync()
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    /**
     * The layout is header (magic, int version), then int IV length, IV, int ciphertext length and
     * ciphertext with tag. The header is also passed as AAD, so a changed magic or version fails
     * authentication.
     */
    private fun encrypt(plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed because the key requires randomized encryption; the cipher generates
        // one, and it is read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, deviceKey())
        val header = deviceHeader()
        cipher.updateAAD(header)
        val ciphertext = cipher.doFinal(plaintext)
        return ByteArrayOutputStream().use { raw ->
            raw.write(header)
            DataOutputStream(raw).use { output ->
                output.writeInt(cipher.iv.size)
                output.write(cipher.iv)
                output.writeInt(ciphertext.size)
                output.write(ciphertext)
            }
            raw.toByteArray()
        }
    }

    private fun decrypt(bytes: ByteArray): ByteArray {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        // The header is 12 bytes: 8 magic bytes plus a 4-byte version.
        val header = ByteArray(DEVICE_MAGIC.size + Int.SIZE_BYTES).also(input::readFully)
        require(header.contentEquals(deviceHeader()))
        // Length fields must lie in 1..maximum before allocation, so a corrupt length can't force
        // a huge array. The nonce is capped at 32 bytes and the ciphertext at 32 MiB.
        val nonce = readSizedBytes(input, 32)
        val ciphertext = readSizedBytes(input, MAX_DEVICE_FILE_BYTES)
        // Trailing bytes after the ciphertext make the file invalid.
        require(input.available() == 0)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, deviceKey(), GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(header)
        return cipher.doFinal(ciphertext)
    }

    private fun deviceKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // The key is created on first use and reused after that; it allows only GCM with no
        // padding and 256-bit AES.
        return (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
    }

    private fun deviceHeader(): ByteArray = ByteArrayOutputStream().use { raw ->
        DataOutputStream(raw).use { output ->
            output.write(DEVICE_MAGIC)
            output.writeInt(DEVICE_VERSION)
        }
        raw.toByteArray()
    }

    private fun readSizedBytes(input: DataInputStream, maximumSize: Int): ByteArray {
        // readInt is big-endian, matching writeInt in encrypt; a zero or negative size fails the
        // require.
        val size = input.readInt()
        require(size in 1..maximumSize)
        return ByteArray(size).also(input::readFully)
    }

    private companion object {
        const val DIRECTORY_NAME = "location-packages"
        const val FILE_SUFFIX = ".ttdevice"
        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes, the largest ciphertext length accepted on decrypt.
         */
        const val MAX_DEVICE_FILE_BYTES = 32 * 1024 * 1024
        const val DEVICE_VERSION = 1
        const val KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "towertrail-location-package-v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_BITS = 128
        val DEVICE_MAGIC = "TTLOCDEV".encodeToByteArray()
    }
}
