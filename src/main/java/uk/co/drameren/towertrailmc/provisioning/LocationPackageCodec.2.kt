package uk.co.drameren.towertrailmc.provisioning

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

/**
 * Strings are capped at 8 KiB of UTF-8 bytes, the same bound readString enforces, so anything
 * written here reads back.
 */
fun DataOutputStream.writeString(value: String) {
    val bytes = value.encodeToByteArray()
    require(bytes.size <= 8 * 1024)
    writeInt(bytes.size)
    write(bytes)
}

fun DataOutputStream.writeNullableString(value: String?) {
    // The presence flag comes first; a reader must consume it before the value.
    writeBoolean(value != null)
    if (value != null) writeString(value)
}

fun DataOutputStream.writeNullableInt(value: Int?) {
    writeBoolean(value != null)
    if (value != null) writeInt(value)
}

/**
 * No size cap here; the reader's maximum must be at least as large as anything written.
 */
fun DataOutputStream.writeBytes(value: ByteArray) {
    writeInt(value.size)
    write(value)
}

fun DataInputStream.readString(): String {
    val length = readInt()
    require(length in 0..8 * 1024)
    return readExact(length).decodeToString()
}

fun DataInputStream.readNullableString(): String? =
    if (readBoolean()) readString() else null

fun DataInputStream.readNullableInt(): Int? =
    if (readBoolean()) readInt() else null

fun DataInputStream.readBytes(maximum: Int): ByteArray {
    val length = readInt()
    require(length in 0..maximum)
    return readExact(length)
}

// Rejects lengths larger than what the stream still has buffered.
fun DataInputStream.readExact(length: Int): ByteArray {
    require(length >= 0 && length <= available())
    val output = ByteArray(length)
    readFully(output)
    return output
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .toHexString()

fun hexToBytes(value: String): ByteArray {
    // A SHA-256 digest is 32 bytes, so its hex form from sha256Hex is exactly 64 characters.
    require(value.length == 64)
    return value.hexToByteArray()
}
