/*
 * Describes a table region with header labels; columnNumbers covers its columns inclusively, from
 * start to end.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal data class LocationTable(
    val range: CellRange,
    val headers: List<String?>,
) {
    val columnNumbers: IntRange = range.start.column..range.end.column
}
