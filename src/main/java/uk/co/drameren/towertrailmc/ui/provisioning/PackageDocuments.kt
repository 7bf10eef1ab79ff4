/*
 * Reads a picked document fully into memory under a size cap, and looks up its display name
 * through the ContentResolver.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream

internal fun ContentResolver.readPackageBytes(uri: Uri, maxBytes: Int): ByteArray {
    // A null stream from openInputStream becomes an IllegalStateException.
    val input = openInputStream(uri) ?: error("Document could not be opened.")
    return input.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = stream.read(buffer)
            if (count < 0) break
            // Reject the document as soon as it would exceed maxBytes in total.
            require(count <= maxBytes - output.size()) { "The selected package is too large." }
            // Example: with maxBytes 10 and 8 bytes held, a read of 2 is written but a read of 4
            // throws IllegalArgumentException, so a document of exactly maxBytes is accepted.
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
}

internal fun ContentResolver.packageDisplayName(uri: Uri, fallback: String): String {
    // Uses the first row's name, or fallback when the cursor is null, has no rows or holds a null
    // name; use closes the cursor.
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null).use { cursor ->
        if (cursor?.moveToFirst() == true) return cursor.getString(0) ?: fallback
    }
    return fallback
}
