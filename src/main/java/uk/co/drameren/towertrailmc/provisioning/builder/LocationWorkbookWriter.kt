/*
 * Builds an xlsx workbook by streaming a bundled template zip into a new zip one entry at a time.
 * The worksheet, its table definition and the sheet's relationships part are replaced with
 * generated XML, and every other entry's content is copied unchanged. Location rows are normalized
 * and written after a fixed header row, and the table range is sized to match. All entry bytes
 * pass through one counting stream limited by the reader's expanded-size cap, and the finished
 * archive must also fit the reader's file-size cap.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.LocationPackageValidation
import uk.co.drameren.towertrailmc.provisioning.displayName

/** Creates a fully-formed Excel location workbook without external document tooling. */
internal object LocationWorkbookWriter {
    const val TEMPLATE_FILENAME = "TowerTrail_Location_Package_Template.xlsx"
    private const val TEMPLATE_RESOURCE = "/towertrail/builder/TowerTrail_Location_Package_Template.xlsx"
    private const val LOCATION_SHEET = "xl/worksheets/sheet1.xml"
    private const val LOCATION_TABLE = "xl/tables/table1.xml"
    private const val SHEET_RELATIONSHIPS = "xl/worksheets/_rels/sheet1.xml.rels"
    private const val SPREADSHEET = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    private const val RELATIONSHIPS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    /**
     * Order must match the values list in writeLocations and the A–J table range, so there must be
     * ten entries, one per column.
     */
    private val headers = listOf(
        "Site Name",
        "Postcode",
        "Site Latitude",
        "Site Longitude",
        "gate_continuation_radius_meters",
        "Location Type",
        "Role",
        "External Site ID",
        "Source Flag",
        "LOCATION_ID",
    )

    /**
     * Returns the template bytes unmodified and fails the same way as openTemplate when the
     * resource is missing.
     */
    fun template(): ByteArray = openTemplate().use { it.readBytes() }

    fun prepared(rows: List<LocationPackageRow>): ByteArray {
        // Empty or oversized row lists throw IllegalArgumentException before any output is
        // produced.
        require(rows.size in 1..LocationPackageValidation.MAX_ROWS) { "The workbook needs valid location rows." }
        val result = ByteArrayOutputStream()
        ZipOutputStream(result).use { zip ->
            val expanded = BoundedWorkbookOutput(zip)
            ZipInputStream(openTemplate()).use { template ->
                generateSequence { template.nextEntry }.forEach { entry ->
                    zip.putNextEntry(ZipEntry(entry.name))
                    when (entry.name) {
                        // Flushing is needed so the writer's buffered characters reach the current
                        // entry before closeEntry.
                        LOCATION_SHEET -> OutputStreamWriter(expanded, Charsets.UTF_8).also { output ->
                            writeLocations(output, rows)
                            output.flush()
                        }
                        // The header takes row 1, so three location rows give a table range of
                        // A1:J4.
                        LOCATION_TABLE -> expanded.write(tableXml(rows.size + 1).encodeToByteArray())
                        SHEET_RELATIONSHIPS -> expanded.write(tableRelationship.encodeToByteArray())
                        else -> template.copyTo(expanded)
                    }
                    zip.closeEntry()
                }
            }
        }
        // This runs after the zip is closed, so the measured size includes the central directory.
        require(result.size() <= LocationWorkbookReader.MAX_WORKBOOK_BYTES) {
            "The prepared workbook exceeds the supported file size."
        }
        return result.toByteArray()
    }

    private fun openTemplate(): java.io.InputStream = checkNotNull(
        LocationWorkbookWriter::class.java.getResourceAsStream(TEMPLATE_RESOURCE),
    ) { "The package workbook template is unavailable." }

    /**
     * Counts bytes before forwarding them and rejects any write that would go past
     * MAX_EXPANDED_BYTES; a rejected write sends nothing to the zip.
     */
    private class BoundedWorkbookOutput(private val zip: ZipOutputStream) : OutputStream() {
        private var size = 0

        override fun write(value: Int) {
            add(1)
            zip.write(value)
        }

        override fun write(bytes: ByteArray, offset: Int, length: Int) {
            add(length)
            zip.write(bytes, offset, length)
        }

        private fun add(length: Int) {
            // The check compares against the remaining budget instead of computing size + length,
            // so it cannot overflow. For example, with a limit of 100 and a size of 95, a 10-byte
            // write fails because 10 > 5.
            require(length <= LocationWorkbookReader.MAX_EXPANDED_BYTES - size) {
                "The prepared workbook exceeds the supported expanded size."
            }
            size += length
        }
    }

    /**
     * The column widths are fixed, and column J (LOCATION_ID) is written but hidden.
     */
    private fun writeLocations(xml: Writer, rows: List<LocationPackageRow>) {
        xml.write(
            XML_HEADER + "\n" +
                "<worksheet xmlns=\"$SPREADSHEET\" xmlns:r=\"$RELATIONSHIPS\">\n" +
                "  <cols>\n    <col min=\"1\" max=\"1\" width=\"34\" customWidth=\"1\"/>\n" +
                "    <col min=\"2\" max=\"4\" width=\"15\" customWidth=\"1\"/>\n" +
                "    <col min=\"5\" max=\"5\" width=\"34\" customWidth=\"1\"/>\n" +
                "    <col min=\"6\" max=\"9\" width=\"18\" customWidth=\"1\"/>\n" +
                "    <col min=\"10\" max=\"10\" width=\"36\" customWidth=\"1\" hidden=\"1\"/>\n  </cols>\n" +
                "  <sheetData>",
        )
        writeRow(xml, 1, headers)
        // Data rows start at sheet row 2, so index 0 becomes row 2.
        rows.forEachIndexed { index, source ->
            val row = LocationPackageValidation.normalize(source)
            writeRow(
                xml,
                index + 2,
                listOf(
                    row.siteName,
                    row.postcode,
                    row.latitude,
                    row.longitude,
                    row.gateContinuationRadiusMeters,
                    row.locationType,
                    row.role.displayName(),
                    row.externalSiteId,
                    row.sourceFlag,
                    row.locationId,
                ),
            )
        }
        xml.write("</sheetData><tableParts count=\"1\"><tablePart r:id=\"rId1\"/></tableParts></worksheet>")
    }

    /**
     * Column index maps to a letter by offset from 'A': 0 gives A and 9 gives J.
     */
    private fun writeRow(xml: Writer, rowNumber: Int, values: List<Any?>) {
        xml.write("<row r=\"$rowNumber\">")
        values.forEachIndexed { column, value ->
            val reference = "${('A' + column)}$rowNumber"
            when {
                // Null and empty strings produce no cell element, which leaves the cell blank.
                value == null || value == "" -> Unit
                value is Number -> xml.write("<c r=\"$reference\"><v>$value</v></c>")
                // Strings are stored inline rather than in a shared-strings table, and xml:space
                // keeps leading and trailing spaces.
                value is String -> xml.write(
                    "<c r=\"$reference\" t=\"inlineStr\"><is><t xml:space=\"preserve\">" +
                        escapeXml(value) + "</t></is></c>",
                )
                else -> error("Unsupported workbook cell type.")
            }
        }
        xml.write("</row>")
    }

    /**
     * The lastRow value sets both the table ref and the autoFilter ref, and the column names come
     * from headers.
     */
    private fun tableXml(lastRow: Int): String = buildString {
        append(XML_HEADER)
        append("<table xmlns=\"$SPREADSHEET\" id=\"1\" name=\"TowerTrailLocations\" displayName=\"TowerTrailLocations\" ref=\"A1:J$lastRow\" headerRowCount=\"1\" totalsRowShown=\"0\">")
        append("<autoFilter ref=\"A1:J$lastRow\"/><tableColumns count=\"${headers.size}\">")
        headers.forEachIndexed { index, header ->
            append("<tableColumn id=\"${index + 1}\" name=\"${escapeXml(header)}\"/>")
        }
        append("</tableColumns><tableStyleInfo name=\"TableStyleMedium2\" showFirstColumn=\"0\" showLastColumn=\"0\" showRowStripes=\"1\" showColumnStripes=\"0\"/></table>")
    }

    /**
     * Carriage returns are written as character references because XML parsers would otherwise
     * normalize them to line feeds.
     */
    private fun escapeXml(text: String): String = buildString(text.length) {
        for (character in text) when (character) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\r' -> append("&#13;")
            else -> append(character)
        }
    }

    /**
     * Id rId1 matches the tablePart r:id written at the end of the worksheet, and the Target is
     * resolved relative to the worksheets folder.
     */
    private val tableRelationship = XML_HEADER + "\n" + """<Relationships xmlns="http://schemas.openxmlformats.org/package/2006/relationships">
  <Relationship Id="rId1" Type="$RELATIONSHIPS/table" Target="../tables/table1.xml"/>
</Relationships>"""
}
