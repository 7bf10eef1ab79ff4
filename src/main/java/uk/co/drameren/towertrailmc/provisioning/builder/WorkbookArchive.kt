/*
 * Unpacks an in-memory .xlsx zip into its XML and relationship parts, rejecting archives that
 * break its limits, then serves those parts to callers. The constructor streams each entry once,
 * enforcing path, entry-count, expansion and macro or external-link rules, and keeps only the .xml
 * and .rels bytes. checkContentTypes and relationships both fetch stored parts through part and
 * parse them with XmlHandler subclasses. A missing part or rejected content therefore surfaces as
 * WorkbookError.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.xml.sax.Attributes

/** Immutable XML parts extracted from an accepted .xlsx zip container. */
internal class WorkbookArchive(bytes: ByteArray) {
    /**
     * Keyed by each entry name exactly as stored in the zip, so lookups through part are
     * case-sensitive even though duplicates are detected case-insensitively.
     */
    private val parts: Map<String, ByteArray>

    init {
        val expectedEntries = bytes.zipEntryCount()
        val names = linkedSetOf<String>()
        val values = linkedMapOf<String, ByteArray>()
        // Checked after every read, so decompression stops as soon as the cap is passed rather
        // than when the entry finishes.
        var expanded = 0
        val buffer = ByteArray(8192)
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val name = entry.name
                val lower = name.lowercase()
                if (name.length > 240 || !name.removeSuffix("/").validPartPath()) {
                    throw WorkbookError("Workbook contains an invalid archive path.")
                }
                // The size check runs before add, so the 257th distinct entry is rejected.
                // Lowercasing makes Xl/A.xml and xl/a.xml count as duplicates.
                if (names.size >= 256 || !names.add(lower)) {
                    throw WorkbookError("Workbook contains duplicate or too many archive entries.")
                }
                if (lower.endsWith("vbaproject.bin") || lower.startsWith("xl/externallinks/")) {
                    throw WorkbookError("Macros and external workbook links are not accepted.")
                }
                // Other entries are still read to the end so their bytes count toward the
                // expansion cap, but their content is discarded.
                val retain = lower.endsWith(".xml") || lower.endsWith(".rels")
                val output = if (retain) ByteArrayOutputStream() else null
                while (true) {
                    val count = zip.read(buffer)
                    if (count == -1) break
                    expanded += count
                    // The cap covers all entries combined.
                    if (expanded > LocationWorkbookReader.MAX_EXPANDED_BYTES) {
                        throw WorkbookError("Expanded workbook exceeds 32 MiB.")
                    }
                    output?.write(buffer, 0, count)
                }
                output?.let { values[name] = it.toByteArray() }
                zip.closeEntry()
            }
        }
        // Compares the entries actually streamed with the count zipEntryCount derives from the
        // same bytes. A mismatch rejects the archive.
        if (names.size != expectedEntries) {
            throw WorkbookError("Workbook archive is incomplete.")
        }
        parts = values
    }

    fun part(name: String): ByteArray = parts[name] ?: throw WorkbookError("Workbook is missing a required XML part.")

    fun checkContentTypes() {
        parseXml(
            part("[Content_Types].xml"),
            object : XmlHandler("http://schemas.openxmlformats.org/package/2006/content-types", "Types") {
                override fun enter(name: String, attributes: Attributes) {
                    val type = attributes.getValue("ContentType").orEmpty().lowercase()
                    if (type.contains("macroenabled") || type.contains("vbaproject")) {
                        throw WorkbookError("Macro-enabled workbooks are not accepted.")
                    }
                }
            },
        )
    }

    fun relationships(owner: String): WorkbookRelationships {
        // For example, owner xl/workbook.xml gives directory xl and reads
        // xl/_rels/workbook.xml.rels.
        val directory = owner.substringBeforeLast('/', "")
        val rels = buildString {
            if (directory.isNotEmpty()) append(directory).append('/')
            append("_rels/").append(owner.substringAfterLast('/')).append(".rels")
        }
        val entries = linkedMapOf<String, PartRelationship>()
        parseXml(part(rels), object : XmlHandler("http://schemas.openxmlformats.org/package/2006/relationships", "Relationships") {
            override fun enter(name: String, attributes: Attributes) {
                // Only Relationship elements directly inside the root are recorded, and anything
                // else is ignored. Ids must be unique, and at most 256 are accepted per part.
                if (name != "Relationship" || parent != "Relationships") return
                val id = attributes.getValue("Id").orEmpty()
                val type = attributes.getValue("Type").orEmpty()
                if (id.isEmpty() || id in entries || entries.size >= 256) {
                    throw WorkbookError("Workbook contains invalid or duplicate part relationships.")
                }
                if (type == "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink" ||
                    attributes.getValue("TargetMode").equals("External", ignoreCase = true)
                ) {
                    throw WorkbookError("External workbook links are not accepted.")
                }
                // The raw Target is passed through resolvePart with the owner's directory before
                // it is stored.
                entries[id] = PartRelationship(type, directory.resolvePart(attributes.getValue("Target").orEmpty()))
            }
        })
        return WorkbookRelationships(entries)
    }
}
