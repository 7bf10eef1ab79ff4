/*
 * Answers lookups over one part's parsed relationships. It matches each by the full officeDocument
 * relationship type built from the given kind and reports failures using the caller's label.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

/** Closed set of relationships owned by one package part. */
internal class WorkbookRelationships(
    private val entries: Map<String, PartRelationship>,
) {
    /**
     * An id that exists but has a different type fails the same way as an unknown id.
     */
    fun target(id: String, kind: String, label: String): String =
        entries[id]
            ?.takeIf { relationship ->
                relationship.type == "http://schemas.openxmlformats.org/officeDocument/2006/relationships/" + kind
            }
            ?.path
            ?: throw WorkbookError("$label has no valid workbook relationship.")

    fun singlePart(kind: String, label: String): String = singleOptionalPart(kind, label)
        ?: throw WorkbookError("$label is missing.")

    /**
     * Returns null when no relationship has the type and throws when two or more do.
     */
    fun singleOptionalPart(kind: String, label: String): String? {
        val matching = entries.values.filter {
            it.type == "http://schemas.openxmlformats.org/officeDocument/2006/relationships/" + kind
        }
        if (matching.size > 1) throw WorkbookError("$label cannot appear more than once.")
        return matching.singleOrNull()?.path
    }
}
