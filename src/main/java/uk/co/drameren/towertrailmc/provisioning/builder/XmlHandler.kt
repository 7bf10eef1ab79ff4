/*
 * Base SAX handler for the workbook parsers. It tracks the open-element stack and forwards only
 * elements in its one namespace to enter and leave. It aborts with WorkbookError on deep nesting,
 * a wrong root, any DTD or any external entity.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.ext.DefaultHandler2

/** SAX handler with depth limits and an allowlist-only namespace root. */
internal open class XmlHandler(
    private val namespace: String,
    private val root: String,
) : DefaultHandler2() {
    /**
     * Elements from other namespaces push an empty string, so depth and parent still reflect true
     * nesting while enter never sees them.
     */
    private val path = mutableListOf<String>()
    protected val parent: String? get() = path.getOrNull(path.lastIndex - 1)
    protected val depth: Int get() = path.size
    protected open fun enter(name: String, attributes: Attributes) = Unit
    protected open fun leave(name: String) = Unit

    final override fun startElement(uri: String, localName: String, qName: String, attributes: Attributes) {
        // Checked before pushing, so at most 64 elements can be open.
        if (depth >= 64) throw WorkbookError("Workbook XML is nested too deeply.")
        if (depth == 0 && (uri != namespace || localName != root)) {
            throw WorkbookError("Workbook has an unexpected XML format.")
        }
        // Pushed before enter runs, so inside enter, parent names the enclosing element.
        path += if (uri == namespace) localName else ""
        if (uri == namespace) enter(localName, attributes)
    }

    final override fun endElement(uri: String, localName: String, qName: String) {
        if (uri == namespace) leave(localName)
        path.removeAt(path.lastIndex)
    }

    final override fun startDTD(name: String?, publicId: String?, systemId: String?) {
        throw WorkbookError("Workbook XML must not contain DTD declarations.")
    }

    final override fun resolveEntity(publicId: String?, systemId: String?): InputSource {
        throw WorkbookError("Workbook XML must not reference external entities.")
    }
}
