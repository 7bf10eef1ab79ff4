package uk.co.drameren.towertrailmc.ui.export

import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit

internal fun writeShareFile(directory: File, name: String, bytes: ByteArray): File {
    // The name must be one path segment, so the file always lands directly inside its new UUID
    // directory.
    require(name.isNotBlank() && name != "." && name != ".." && '/' !in name && '\\' !in name)
    check(directory.isDirectory || directory.mkdirs()) { "Could not open the export cache." }
    // Remove cached exports older than one day.
    val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
    // A null listing skips the cleanup instead of failing the export.
    directory.listFiles()
        ?.filter { it.lastModified() < cutoff }
        ?.forEach(File::deleteRecursively)
    // Every export gets its own UUID directory.
    val grantedDirectory = File(directory, UUID.randomUUID().toString())
    check(grantedDirectory.mkdir()) { "Could not create the export cache." }
    return File(grantedDirectory, name).apply { writeBytes(bytes) }
}
