/*
 * Pairs the start and end cells that bound a rectangular worksheet region.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal data class CellRange(val start: CellAddress, val end: CellAddress)
