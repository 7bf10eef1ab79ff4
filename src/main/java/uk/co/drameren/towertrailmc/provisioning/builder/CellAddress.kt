/*
 * Identifies one worksheet cell by its numeric row and column.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal data class CellAddress(val row: Int, val column: Int)
