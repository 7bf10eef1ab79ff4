/*
 * Holds one decoded cell's kind and raw contents and converts it for a named header, raising
 * row-numbered errors.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal data class SheetValue(val type: String, val contents: String) {
    fun textAt(row: Int, column: String): String {
        if (type != "text") throw WorkbookError("Row $row, $column must be text.")
        val text = contents.trim()
        // The limit counts UTF-8 bytes after trimming, not characters.
        if (text.encodeToByteArray().size > 8_192) {
            throw WorkbookError("Row $row, $column exceeds the supported text length.")
        }
        return text
    }

    fun numberAt(row: Int, column: String): Double {
        val number = contents.toDoubleOrNull()
        if (type != "n" || number == null || !number.isFinite()) {
            throw WorkbookError("Row $row, $column must be numeric.")
        }
        return number
    }
}
