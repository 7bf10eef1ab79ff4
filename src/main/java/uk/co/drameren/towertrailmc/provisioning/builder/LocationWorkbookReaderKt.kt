/*
 * Low-level helpers for reading an .xlsx package: a bounded probe of the ZIP end record,
 * resolution and checking of part paths, parsing of A1-style cell references, and SAX-based
 * readers for the workbook, table and shared-strings parts. Each reader passes an anonymous
 * XmlHandler subclass to parseXml. Its enter, leave and characters callbacks gather results into
 * local variables, which are checked once parsing ends. All rejections go through expect, so
 * callers only ever see WorkbookError with a user-facing message.
 */
@file:JvmName("LocationWorkbookReaderKt")

package uk.co.drameren.towertrailmc.provisioning.builder

import java.io.ByteArrayInputStream
import java.net.URI
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource

private const val MAX_XML_DEPTH = 64

private const val MAX_PARTS = 256

/**
 * These are the Excel grid limits, used to bound cell references.
 */
private const val MAX_EXCEL_ROW = 1_048_576
private const val MAX_EXCEL_COLUMN = 16_384

private const val ID_HEADER = "LOCATION_ID"

private val publicHeaders = listOf(
    "Site Name", "Postcode", "Site Latitude", "Site Longitude",
    "gate_continuation_radius_meters", "Location Type", "Role",
    "External Site ID", "Source Flag"
)

private const val ROLE_HEADER = "Role"

private const val MAIN_NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
private const val DOCUMENT_RELS =
    "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
private const val PACKAGE_RELS = "http://schemas.openxmlformats.org/package/2006/relationships"
private const val CONTENT_TYPES = "http://schemas.openxmlformats.org/package/2006/content-types"

internal fun expect(condition: Boolean, message: () -> String) {
    if (!condition) throw WorkbookError(message())
}

/**
 * For example, xl/worksheets/sheet1.xml passes, while xl//a.xml, /xl/a.xml and xl/../a.xml fail on
 * an empty, empty or .. segment.
 */
internal fun String.validPartPath(): Boolean =
    isNotEmpty() && !contains('\\') && none(Char::isISOControl) &&
        split("/").all { it.isNotEmpty() && it != "." && it != ".." }

// Resolves a relationship target against the directory of the referencing part.
internal fun String.resolvePart(target: String): String {
    val uri = URI(target)
    val path = uri.path.orEmpty()
    // Only a bare path is accepted, so any scheme, host, query or fragment rejects the reference.
    expect(path.isNotEmpty() && uri.scheme == null && uri.rawAuthority == null &&
        uri.rawQuery == null && uri.rawFragment == null && !path.contains('\\')) {
        "Workbook contains an invalid part reference."
    }
    // The receiver is the referring part's directory; a leading slash or an empty base starts from
    // the package root. Example: base xl with target worksheets/../sheet1.xml goes [xl] → [xl,
    // worksheets] → [xl] → [xl, sheet1.xml], giving xl/sheet1.xml.
    val components = if (path.startsWith("/") || isEmpty()) mutableListOf()
        else split("/").toMutableList()
    path.removePrefix("/").split("/").forEach { component ->
        when (component) {
            "." -> Unit
            ".." -> {
                // A .. that would climb above the package root is rejected, not silently dropped.
                expect(components.isNotEmpty()) { "Workbook contains an invalid part reference." }
                components.removeAt(components.lastIndex)
            }
            else -> components.add(component)
        }
    }
    val resolved = components.joinToString("/")
    expect(resolved.validPartPath()) { "Workbook contains an invalid part reference." }
    return resolved
}

private fun ByteArray.u8(offset: Int) = this[offset].toInt() and 0xff

private fun ByteArray.u16(offset: Int) = u8(offset) or (u8(offset + 1) shl 8)

/**
 * Bytes are little-endian; a set top bit yields a negative Int, which the positivity checks in
 * zipEntryCount reject.
 */
private fun ByteArray.i32(offset: Int) = u16(offset) or (u16(offset + 2) shl 16)

// Scans backwards for the ZIP end-of-central-directory record and validates it.
internal fun ByteArray.zipEntryCount(): Int {
    // The end record is 22 bytes plus a comment of at most 65,535 bytes, so only that tail is
    // scanned, nearest the end first; an input shorter than 22 bytes skips the loop and fails
    // below.
    val oldest = maxOf(0, size - 22 - 65_535)
    for (offset in size - 22 downTo oldest) {
        val commentLength = u16(offset + 20)
        // A signature only counts if its declared comment ends exactly at the last byte, so
        // matching bytes inside a comment or file data are passed over.
        if (i32(offset) == 0x06054b50 && offset + 22 + commentLength == size) {
            val count = u16(offset + 10)
            val directorySize = i32(offset + 12)
            val directoryOffset = i32(offset + 16)
            // Only single-disk archives are accepted: both disk numbers must be zero, the entry
            // count on this disk must equal the total, and the central directory must end exactly
            // where this record begins.
            expect(count in 1..MAX_PARTS && u16(offset + 4) == 0 &&
                u16(offset + 6) == 0 && u16(offset + 8) == count &&
                directorySize > 0 && directoryOffset > 0 &&
                directorySize.toLong() + directoryOffset == offset.toLong()) {
                "Workbook has an unsupported archive directory."
            }
            return count
        }
    }
    throw WorkbookError("Workbook is not a complete .xlsx archive.")
}

internal fun ByteArray.firstLocationSheet(): String {
    var id: String? = null
    parseXml(this, object : XmlHandler(MAIN_NS, "workbook") {
        override fun enter(name: String, attributes: Attributes) {
            // Only the first sheet under sheets is examined; once id is set, later sheets are
            // skipped.
            if (name == "sheet" && parent == "sheets" && id == null) {
                expect(attributes.getValue("name") == "Locations") {
                    "The first worksheet must be named Locations."
                }
                // A missing relationship id becomes empty, which still marks the first sheet as
                // seen and is rejected at the return.
                id = attributes.getValue(DOCUMENT_RELS, "id") ?: ""
            }
        }
    })
    return id?.ifEmpty { null } ?: throw WorkbookError("The first worksheet must be named Locations.")
}

internal fun cellAddress(ref: String?): CellAddress {
    val text = ref.orEmpty()
    // Lengths 2 to 12 span A1 up to $XFD$1048576.
    expect(text.length in 2..12) { "Workbook contains an invalid cell reference." }
    var index = if (text.startsWith('$')) 1 else 0
    var column = 0
    while (index < text.length && text[index] in 'A'..'Z') {
        // Columns use bijective base 26, so AA is 1*26+1 = 27 and XFD is 16,384; checking inside
        // the loop stops long letter runs before they can overflow.
        column = column * 26 + (text[index++] - 'A' + 1)
        expect(column <= MAX_EXCEL_COLUMN) { "Workbook contains an invalid cell reference." }
    }
    val rawRow = if (index < text.length && text[index] == '$') index + 1 else index
    // Only digits may follow, so an empty row, a sign or trailing text gives null and fails the
    // check.
    val row = text.substring(rawRow).takeIf { raw -> raw.all { it in '0'..'9' } }?.toIntOrNull()
    expect(column > 0 && row in 1..MAX_EXCEL_ROW) {
        "Workbook contains an invalid cell reference."
    }
    return CellAddress(checkNotNull(row), column)
}

internal fun cellRange(value: String?): CellRange {
    // With limit 3, a second colon leaves a third piece, which the size check rejects; a single
    // reference yields a one-cell range.
    val parts = value.orEmpty().split(":", limit = 3)
    expect(parts.size <= 2) { "Workbook contains an invalid cell range." }
    val start = cellAddress(parts.first())
    val end = parts.getOrNull(1)?.let(::cellAddress) ?: start
    expect(start.row <= end.row && start.column <= end.column) {
        "Workbook contains an invalid cell range."
    }
    return CellRange(start, end)
}

internal fun ByteArray.readTable(): LocationTable {
    var range: CellRange? = null
    val headers = mutableListOf<String>()
    parseXml(this, object : XmlHandler(MAIN_NS, "table") {
        override fun enter(name: String, attributes: Attributes) {
            when (name) {
                "table" -> {
                    // depth 1 means the table element must be the document root.
                    expect(depth == 1 && attributes.getValue("name") == "TowerTrailLocations" &&
                        attributes.getValue("headerRowCount") in setOf(null, "1") &&
                        attributes.getValue("totalsRowCount") in setOf(null, "0") &&
                        attributes.getValue("totalsRowShown") in setOf(null, "0", "false")) {
                        "Locations must contain the TowerTrailLocations table with one header row and no totals."
                    }
                    range = cellRange(attributes.getValue("ref"))
                }
                "tableColumn" -> if (parent == "tableColumns") {
                    // The check runs before the add, so up to publicHeaders.size + 1 names fit,
                    // enough for the layout that adds LOCATION_ID.
                    expect(headers.size <= publicHeaders.size) {
                        "The Excel table contains too many columns."
                    }
                    headers.add(attributes.getValue("name").orEmpty())
                }
                "totalsRowFormula", "calculatedColumnFormula" -> throw WorkbookError(
                    "Formulas are not allowed in package data."
                )
            }
        }
    })
    val usedRange = range ?: throw WorkbookError("TowerTrailLocations table is missing.")
    // Headers may match the current or the legacy (no Role) layout, optionally with the ID column first or last.
    val accepted = listOf(
        publicHeaders,
        publicHeaders.filterNot { it == ROLE_HEADER }
    ).any { expected -> headers == expected || headers == listOf(ID_HEADER) + expected ||
        headers == expected + ID_HEADER }
    // The header count must also match the ref width; for example, A1:J50 spans columns 1 to 10,
    // which fits the nine public headers plus LOCATION_ID.
    expect(accepted && headers.size == usedRange.end.column - usedRange.start.column + 1) {
        "Table headers are missing, renamed, reordered or unknown. Use the TowerTrail template."
    }
    return LocationTable(usedRange, headers)
}

internal fun ByteArray.readStrings(): List<String> {
    val result = mutableListOf<String>()
    parseXml(this, object : XmlHandler(MAIN_NS, "sst") {
        private var item: StringBuilder? = null
        private var readingText = false

        override fun enter(name: String, attributes: Attributes) {
            if (name == "si" && parent == "sst") item = StringBuilder()
            // Text comes from t elements directly under si or a rich run r, so an item's runs are
            // concatenated into one string; t under any other parent is ignored.
            if (name == "t" && parent in setOf("si", "r")) readingText = item != null
        }

        override fun leave(name: String) {
            if (name == "t") readingText = false
            if (name == "si" && parent == "sst") {
                // This caps the list at 900,000 entries, nine headers times 100,000.
                expect(result.size < publicHeaders.size * 100_000) {
                    "Workbook contains too many shared text values."
                }
                result.add(checkNotNull(item).toString())
                item = null
            }
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one text node in several chunks, and each one is appended to the
            // same builder.
            if (readingText) checkNotNull(item).appendBounded(ch, start, length)
        }
    })
    return result
}

internal fun StringBuilder.appendBounded(chars: CharArray, start: Int, count: Int) {
    // The limit applies to the accumulated builder, so text split across many callbacks is still
    // capped at 8,192 characters.
    expect(length + count <= 8_192) { "Workbook contains an oversized cell." }
    append(chars, start, count)
}

internal fun parseXml(bytes: ByteArray, handler: XmlHandler) {
    val factory = SAXParserFactory.newInstance().apply {
        isNamespaceAware = true
    }
    factory.newSAXParser().xmlReader.apply {
        // External entities are disabled, and the handler is also set as lexical handler and
        // entity resolver, so DTD and entity events reach XmlHandler too.
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setProperty("http://xml.org/sax/properties/lexical-handler", handler)
        setEntityResolver(handler)
        setErrorHandler(handler)
        setContentHandler(handler)
        parse(InputSource(ByteArrayInputStream(bytes)))
    }
}
