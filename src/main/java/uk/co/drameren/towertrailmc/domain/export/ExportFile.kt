package uk.co.drameren.towertrailmc.domain.export

/**
 * One file of an export archive, at its path inside the archive.
 */
data class ExportFile(
    val path: String,
    val bytes: ByteArray,
)
