package uk.co.drameren.towertrailmc.domain.export

/**
 * A finished export: the file name offered to the user, its mime type and its whole content.
 */
class ExportArtifact(
    val fileName: String,
    val mimeType: String,
    val bytes: ByteArray,
)
