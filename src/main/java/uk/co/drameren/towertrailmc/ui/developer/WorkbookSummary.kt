/*
 * Facts about a parsed workbook for display, without its rows.
 */
package uk.co.drameren.towertrailmc.ui.developer

data class WorkbookSummary(
    val fileName: String,
    val rowCount: Int,
    val hasLocationIdColumn: Boolean,
    val warnings: List<String>,
)
