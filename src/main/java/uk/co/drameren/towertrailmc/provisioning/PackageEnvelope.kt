/*
 * Seals a byte payload into a password-protected envelope and opens it again. The envelope has
 * three parts: a header, a four-byte ciphertext length, and AES-GCM ciphertext. The header holds
 * the magic, version, modes, key-derivation and cipher parameters, salt and nonce. The key comes
 * from the code through PBKDF2, and the header bytes are authenticated as associated data. parse
 * reads the layout back for both open and recognizes, but only open also insists on the exact
 * parameters seal writes.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class PackageEnvelope(
    magic: String,
    private val version: Int,
    private val installMode: String,
    private val protectionMode: String,
) {
    private val magicBytes = magic.encodeToByteArray()

    /**
     * Checks only layout, magic, version and modes, never the code or ciphertext; any parse
     * exception, including the length-field require, yields false.
     */
    fun recognizes(bytes: ByteArray): Boolean =
        try {
            parse(bytes, requireSupportedAlgorithms = false)
            true
        } catch (_: Exception) {
            false
        }

    fun seal(
        plaintext: ByteArray,
        code: CharArray,
        random: SecureRandom,
    ): ByteArray {
        try {
            // Fresh per call and stored in the header, so open can rebuild the same key and nonce.
            val salt = ByteArray(16).also(random::nextBytes)
            val nonce = ByteArray(12).also(random::nextBytes)
            val header =
                ByteArrayOutputStream().let { raw ->
                    DataOutputStream(raw).use { out ->
                        out.write(magicBytes)
                        out.writeInt(version)
                        out.writeString(installMode)
                        out.writeString(protectionMode)
                        out.writeString(KDF)
                        // Must match the 310000 iterations used in cipher and demanded by parse,
                        // or open rejects the envelope.
                        out.writeInt(310000)
                        out.writeInt(KEY_BITS)
                        out.writeBytes(salt)
                        out.writeString(CIPHER)
                        out.writeBytes(nonce)
                        out.writeInt(TAG_BITS)
                    }
                    raw.toByteArray()
                }

            val cipher = cipher(Cipher.ENCRYPT_MODE, code, salt, nonce)
            // The header is authenticated as associated data.
            cipher.updateAAD(header)
            // The four extra bytes reserve the ciphertext-length slot, which sits after the
            // authenticated header and is not part of the associated data.
            val envelopeSize = header.size + Int.SIZE_BYTES
            // The 16 extra bytes cover the 128-bit GCM tag, keeping the finished envelope within
            // the same limit parse enforces.
            require(envelopeSize.toLong() + plaintext.size + 16L <= 33_554_432L) {
                "Protected package exceeds the supported size."
            }
            // Sized from getOutputSize; for example, a 100-byte plaintext needs 116 bytes for
            // ciphertext plus tag.
            val envelope = ByteArray(envelopeSize + cipher.getOutputSize(plaintext.size))
            header.copyInto(envelope)
            val ciphertextLength =
                cipher.doFinal(
                    plaintext,
                    0,
                    plaintext.size,
                    envelope,
                    envelopeSize,
                )
            // ByteBuffer writes big-endian, matching DataInputStream.readInt in parse.
            ByteBuffer.wrap(envelope, header.size, Int.SIZE_BYTES).putInt(ciphertextLength)
            // Trims the array when getOutputSize reserved more than doFinal actually wrote.
            return if (envelopeSize + ciphertextLength == envelope.size) {
                envelope
            } else {
                envelope.copyOf(envelopeSize + ciphertextLength)
            }
        } finally {
            // The caller's plaintext is zeroed whether sealing succeeds or throws.
            plaintext.fill(0)
        }
    }

    fun open(
        bytes: ByteArray,
        code: CharArray,
    ): ByteArray {
        val header = parse(bytes, requireSupportedAlgorithms = true)
        val cipher = cipher(Cipher.DECRYPT_MODE, code, header.salt, header.nonce)
        // Authenticating the raw header bytes means a changed header or a wrong code makes doFinal
        // throw instead of returning data.
        cipher.updateAAD(bytes, 0, header.length)
        val ciphertextOffset = header.length + Int.SIZE_BYTES
        return cipher.doFinal(bytes, ciphertextOffset, bytes.size - ciphertextOffset)
    }

    private fun parse(
        bytes: ByteArray,
        requireSupportedAlgorithms: Boolean,
    ): Header {
        // Empty input and anything over the size limit are rejected before any reading.
        if (bytes.size !in 1..33_554_432) throw UnsupportedEnvelopeException()
        val input = DataInputStream(ByteArrayInputStream(bytes))
        if (
            !input.readExact(magicBytes.size).contentEquals(magicBytes) ||
            input.readInt() != version
        ) {
            throw UnsupportedEnvelopeException()
        }

        val actualInstallMode = input.readString()
        val actualProtectionMode = input.readString()
        val kdf = input.readString()
        val iterations = input.readInt()
        val keyBits = input.readInt()
        val salt = input.readBytes(64)
        val cipher = input.readString()
        val nonce = input.readBytes(64)
        val tagBits = input.readInt()
        // Measured before the length field is read, so it equals the header that seal
        // authenticated.
        val headerLength = bytes.size - input.available()
        val ciphertextLength = input.readInt()
        // The stored length must account for every remaining byte; a mismatch throws
        // IllegalArgumentException rather than UnsupportedEnvelopeException.
        require(ciphertextLength == input.available())
        if (
            actualInstallMode != installMode ||
            actualProtectionMode != protectionMode
        ) {
            throw UnsupportedEnvelopeException()
        }
        if (
            requireSupportedAlgorithms &&
            (
                kdf != KDF ||
                    iterations != 310000 ||
                    keyBits != KEY_BITS ||
                    cipher != CIPHER ||
                    salt.size != 16 ||
                    nonce.size != 12 ||
                    tagBits != TAG_BITS
            )
        ) {
            throw UnsupportedEnvelopeException()
        }
        return Header(headerLength, salt, nonce)
    }

    private fun cipher(
        mode: Int,
        code: CharArray,
        salt: ByteArray,
        nonce: ByteArray,
    ): Cipher {
        // Both directions derive the key from code and salt with the same iterations and size, so
        // only the matching code reproduces it.
        val spec = PBEKeySpec(code, salt, 310000, KEY_BITS)
        val encodedKey =
            try {
                SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded
            } finally {
                // Runs even when key derivation throws.
                spec.clearPassword()
            }
        try {
            return Cipher.getInstance(CIPHER).apply {
                init(mode, SecretKeySpec(encodedKey, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            }
        } finally {
            // The raw key bytes are wiped once init has been given the key spec.
            encodedKey.fill(0)
        }
    }

    /**
     * length counts header bytes only, excluding the ciphertext-length field.
     */
    private data class Header(
        val length: Int,
        val salt: ByteArray,
        val nonce: ByteArray,
    )

    private companion object {
        const val KDF = "PBKDF2WithHmacSHA256"
        const val CIPHER = "AES/GCM/NoPadding"
        const val KEY_BITS = 256
        const val TAG_BITS = 128
    }
}
