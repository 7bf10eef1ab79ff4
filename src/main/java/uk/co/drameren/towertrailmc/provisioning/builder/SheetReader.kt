/*
 * Streams one worksheet's XML, checks it against the expected location table and turns each data
 * row into a validated, normalized LocationPackageRow. The callbacks run a small state machine:
 * "row" opens a row, each "c" records its column and type, text under "v" or "t" gathers in value,
 * and leaving "c" stores the decoded cell in values by column. Leaving "row" passes those values
 * to finishRow, which checks the table's first row as the header row and treats later rows as
 * records. After parsing, finish must be called to build the BuilderWorkbook with the source hash
 * and warnings.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import java.util.UUID

import org.xml.sax.Attributes

import uk.co.drameren.towertrailmc.provisioning.EvidenceClass
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.LocationPackageValidation
import uk.co.drameren.towertrailmc.provisioning.LocationPackageValidationIssue
import uk.co.drameren.towertrailmc.provisioning.parseLocationRole
import uk.co.drameren.towertrailmc.provisioning.sha256Hex

/**
 * table gives the expected cell range and header order; strings is the shared-string list that
 * cells of type "s" index into.
 */
internal class SheetReader(
    private val table: LocationTable,
    private val strings: List<String>,
) : XmlHandler(
    namespace = "http://schemas.openxmlformats.org/spreadsheetml/2006/main",
    root = "worksheet",
) {
    /**
     * Taken from the first tablePart's relationship id; empty means none has been seen yet, which
     * finish rejects.
     */
    var tableId: String = ""
        private set
    private val rows = ArrayList<LocationPackageRow>()
    /**
     * Normalized LOCATION_IDs of accepted rows, used to reject duplicates across the sheet.
     */
    private val ids = LinkedHashSet<String>()
    private val warnings = ArrayList<String>()
    /**
     * Warnings beyond 999 are only counted here and summarised as a single line in finish.
     */
    private var additionalWarnings = 0
    /**
     * Starts at 0, so the first row number must be at least 1 and each later one strictly greater.
     */
    private var row = 0
    /**
     * Column of the cell being read, or 0 between cells; the "v", "t" and "f" branches and leave
     * act only when it is nonzero.
     */
    private var column = 0
    private var type = ""
    // Depth of the element whose text is being collected, or -1 when none.
    private var textDepth = -1
    private var headerSeen = false
    private var inSheetData = false
    private var inRow = false
    private val value = StringBuilder()
    private val seenColumns = LinkedHashSet<Int>()
    private val values = LinkedHashMap<Int, SheetValue>()

    override fun enter(name: String, attributes: Attributes) {
        when (name) {
            "tablePart" -> if (parent == "tableParts") {
                // A second tablePart means more than one table on the sheet.
                if (tableId.isNotEmpty()) throw WorkbookError("Locations must contain exactly one TowerTrailLocations table.")
                tableId = attributes.getValue("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id") ?: ""
                if (tableId.isEmpty()) throw WorkbookError("TowerTrailLocations is missing its table reference.")
            }
            "sheetData" -> inSheetData = true
            "row" -> if (inSheetData && parent == "sheetData") {
                val current = attributes.getValue("r")?.toIntOrNull() ?: throw WorkbookError("A worksheet row lacks a valid number.")
                // Rows must rise strictly, for example 3 after 2; a repeat, a step back or a
                // number above 1_048_576 fails.
                if (current <= row || current > 1_048_576) throw WorkbookError("Worksheet rows are duplicated or out of order.")
                row = current
                inRow = true
            }
            "c" -> if (inRow && parent == "row") {
                val address = cellAddress(attributes.getValue("r"))
                // The cell's own address must lie in the enclosing row, and add returns false for
                // a column already used in it.
                if (address.row != row || !seenColumns.add(address.column)) {
                    throw WorkbookError("Row $row contains a duplicated or misplaced cell.")
                }
                column = address.column
                // A missing t attribute means a number.
                type = attributes.getValue("t") ?: "n"
                value.setLength(0)
            }
            "v" -> if (column != 0 && parent == "c") textDepth = depth
            "t" -> if (column != 0 && type == "inlineStr" && parent in listOf("is", "r")) textDepth = depth
            "f" -> if (column != 0 && parent == "c") throw WorkbookError("Row $row contains a formula. Use values only.")
            "mergeCell" -> if (parent == "mergeCells") {
                val merged = cellRange(attributes.getValue("ref"))
                val range = table.range
                // Two rectangles meet when each starts at or before the other's end on both axes;
                // a merge of A1:B2 against a table at B2:D10 overlaps at B2.
                val overlaps = merged.start.row <= range.end.row &&
                    merged.end.row >= range.start.row &&
                    merged.start.column <= range.end.column &&
                    merged.end.column >= range.start.column
                if (overlaps) throw WorkbookError("Row ${merged.start.row} contains merged cells in the table.")
            }
        }
    }

    override fun characters(ch: CharArray, start: Int, length: Int) {
        if (textDepth == depth) value.appendBounded(ch, start, length)
    }

    override fun leave(name: String) {
        // Cleared before the switch so closing a "v" or "t" stops text collection.
        if (textDepth == depth) textDepth = -1
        when (name) {
            "c" -> if (column != 0) finishCell()
            "row" -> if (inRow) {
                finishRow()
                values.clear()
                seenColumns.clear()
                inRow = false
            }
            "sheetData" -> inSheetData = false
        }
    }

    private fun finishCell() {
        val raw = value.toString()
        // An empty cell stores nothing and just ends the current cell.
        if (raw.isEmpty()) {
            column = 0
            return
        }
        val cell = when (type) {
            "s" -> {
                val index = raw.toIntOrNull()
                // A shared-string cell holds an index that must fall within strings.
                if (index == null || index !in strings.indices) {
                    throw WorkbookError("Row $row references invalid workbook text.")
                }
                SheetValue("text", strings[index])
            }
            "str", "inlineStr" -> SheetValue("text", raw)
            "n" -> SheetValue("n", raw)
            else -> throw WorkbookError("Row $row uses an unsupported cell type. Use text or numbers.")
        }
        // Blank text counts as an empty cell, so it is never checked against the table bounds.
        if (cell.type == "text" && cell.contents.isBlank()) {
            column = 0
            return
        }
        val range = table.range
        val columns = table.columnNumbers
        // Any remaining value must sit inside the table's rows and columns; with a table at
        // A1:K50, a value in row 51 or column L fails.
        if (row < range.start.row || row > range.end.row || column < columns.first || column > columns.last) {
            throw WorkbookError("Row $row contains data outside TowerTrailLocations. Expand the table to include it.")
        }
        values[column] = cell
        column = 0
    }

    /**
     * Maps a header to its absolute column by adding its position to the table's first column; an
     * unknown header or empty cell gives null.
     */
    private fun cell(header: String): SheetValue? = table.headers.indexOf(header).takeIf { it >= 0 }?.let {
        values[table.range.start.column + it]
    }

    private fun text(header: String): String? = cell(header)?.textAt(row, header)

    private fun required(header: String): String = text(header) ?: throw WorkbookError("Row $row, $header is required.")

    private fun number(header: String): Double = cell(header)?.let { it.numberAt(row, header) }
        ?: throw WorkbookError("Row $row, $header is required.")

    private fun finishRow() {
        if (row == table.range.start.row) {
            // Each table column must hold text equal to the expected header in order; a missing or
            // numeric cell yields null and fails the comparison.
            val headers = table.columnNumbers.map { values[it]?.takeIf { cell -> cell.type == "text" }?.contents }
            if (headers != table.headers) throw WorkbookError("Row $row does not contain the canonical TowerTrail headers.")
            headerSeen = true
            return
        }
        // Rows whose cells were all empty or blank are skipped.
        if (values.isEmpty()) return
        if (!headerSeen || rows.size >= LocationPackageValidation.MAX_ROWS) throw WorkbookError("Workbook has missing headers or exceeds 100,000 location rows.")
        val radius = cell("gate_continuation_radius_meters")?.let { cell ->
            val numeric = cell.numberAt(row, "gate_continuation_radius_meters")
            // Must be whole and within Int range: 25.0 becomes 25, while 25.5 or -1 fail.
            if (numeric !in 0.0..Int.MAX_VALUE.toDouble() || numeric % 1.0 != 0.0) {
                throw WorkbookError("Row $row, gate_continuation_radius_meters must be a non-negative whole number.")
            }
            numeric.toInt()
        }
        val role = try {
            // An absent Role cell passes null; a rejected value becomes a row-numbered error.
            parseLocationRole(text("Role"))
        } catch (_: IllegalArgumentException) {
            throw WorkbookError("Row $row has an unrecognised Role.")
        }
        // A row without LOCATION_ID receives a new random UUID.
        val locationId = text("LOCATION_ID") ?: UUID.randomUUID().toString()
        val siteName = required("Site Name")
        val postcode = required("Postcode")
        val latitude = number("Site Latitude")
        val longitude = number("Site Longitude")
        val normalized = LocationPackageValidation.normalize(
            LocationPackageRow(
                locationId = locationId,
                siteName = siteName,
                postcode = postcode,
                latitude = latitude,
                longitude = longitude,
                gateContinuationRadiusMeters = radius,
                locationType = text("Location Type"),
                externalSiteId = text("External Site ID"),
                sourceFlag = text("Source Flag"),
                role = role,
            ),
        )
        val issues = ArrayList<LocationPackageValidationIssue>()
        LocationPackageValidation.validateRow(normalized, row, issues)
        val rowIssue = issues.firstOrNull()
        // Only the first validation issue of a row is reported.
        if (rowIssue != null) throw WorkbookError("Row $row: ${rowIssue.message}")
        // Checked after normalization, so two ids that normalize to the same value clash.
        if (!ids.add(normalized.locationId)) throw WorkbookError("Row $row contains a duplicate LOCATION_ID.")
        // Warns when a Location Type is given but normalization assigns no evidence class.
        if (normalized.locationType != null && normalized.evidenceClass == EvidenceClass.NONE) {
            if (warnings.size < 999) {
                warnings += "Row $row has an unrecognised Location Type and supplies zero evidence."
            } else additionalWarnings++
        }
        rows += normalized
    }

    fun finish(source: ByteArray): BuilderWorkbook {
        if (!headerSeen || tableId.isEmpty()) throw WorkbookError("Locations must contain the canonical TowerTrailLocations table.")
        // For example, 1,005 such rows give 999 row warnings plus one line for the 6 others.
        if (additionalWarnings > 0) warnings += "$additionalWarnings additional rows have unrecognised Location Types."
        return BuilderWorkbook(
            rows = rows,
            sourceSha256 = sha256Hex(source),
            hasLocationIdColumn = table.headers.contains("LOCATION_ID"),
            warnings = warnings,
        )
    }
}
