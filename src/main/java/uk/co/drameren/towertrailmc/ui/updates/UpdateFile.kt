/*
 * Identifies a catalogue file by its SHA-256 hex digest and exact byte length.
 */
package uk.co.drameren.towertrailmc.ui.updates

data class UpdateFile(val sha256: String, val sizeBytes: Long)
