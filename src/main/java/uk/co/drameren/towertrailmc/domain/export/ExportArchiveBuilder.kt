package uk.co.drameren.towertrailmc.domain.export

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import uk.co.drameren.towertrailmc.provisioning.sha256Hex

object ExportArchiveBuilder {
    /**
     * Zips every file at its path, after a root manifest.json that records the format, the
     * scope, the creation metadata, the warnings and each file's SHA-256. Entries carry the
     * request's creation time, so equal input gives equal bytes.
     */
    fun build(
        request: ExportRequest,
        filename: String,
        files: List<ExportFile>,
        metadata: Map<String, String>,
        warnings: List<String>,
    ): ExportArtifact {
        val manifest = buildString {
            append("{\n")
            append("  \"format\": ${json(request.product.formatId)},\n")
            append("  \"scope\": {\"from_date\": ${json(request.fromDate.toString())}, ")
            append("\"to_date\": ${json(request.toDate.toString())}, ")
            append("\"vehicle_id\": ${json(request.vehicleId)}},\n")
            append("  \"application_version\": ${json(request.applicationVersion)},\n")
            append("  \"created_at_epoch_millis\": ${request.createdAtEpochMillis},\n")
            append("  \"metadata\": {")
            metadata.entries.joinTo(this, ",") { "\n    ${json(it.key)}: ${json(it.value)}" }
            append("\n  },\n")
            append("  \"warnings\": [")
            warnings.joinTo(this, ",") { "\n    ${json(it)}" }
            append("\n  ],\n")
            append("  \"files\": [")
            files.joinTo(this, ",") {
                "\n    {\"path\": ${json(it.path)}, \"size_bytes\": ${it.bytes.size}, \"sha256\": ${json(sha256Hex(it.bytes))}}"
            }
            append("\n  ]\n}\n")
        }
        val output = ByteArrayOutputStream()
        ZipOutputStream(output).use { zip ->
            (listOf(ExportFile("manifest.json", manifest.encodeToByteArray())) + files).forEach { file ->
                zip.putNextEntry(ZipEntry(file.path).apply { time = request.createdAtEpochMillis })
                zip.write(file.bytes)
                zip.closeEntry()
            }
        }
        return ExportArtifact(filename, "application/zip", output.toByteArray())
    }

    private fun json(value: String?): String {
        if (value == null) return "null"
        return buildString {
            append('"')
            value.forEach { character ->
                when {
                    character == '"' -> append("\\\"")
                    character == '\\' -> append("\\\\")
                    character == '\n' -> append("\\n")
                    character == '\r' -> append("\\r")
                    character == '\t' -> append("\\t")
                    character < ' ' -> append("\\u%04x".format(character.code))
                    else -> append(character)
                }
            }
            append('"')
        }
    }
}
