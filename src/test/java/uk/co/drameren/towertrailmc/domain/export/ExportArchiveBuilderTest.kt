/*
 * Checks the export zip and its CSV encoding. The first test builds an archive from two files and
 * unzips it. It then checks that manifest.json comes first, carries the format, metadata and
 * warnings, and lists for each file a SHA-256 that matches the zipped bytes. The second test pins
 * CsvEncoder's quoting and line-ending rules on one row.
 */
package uk.co.drameren.towertrailmc.domain.export

import java.security.MessageDigest
import java.time.LocalDate
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import uk.co.drameren.towertrailmc.domain.activity.JsonArray
import uk.co.drameren.towertrailmc.domain.activity.JsonObject
import uk.co.drameren.towertrailmc.domain.activity.JsonString
import uk.co.drameren.towertrailmc.domain.activity.StrictJson

class ExportArchiveBuilderTest {
    @Test
    fun manifestChecksumsMatchTheZippedFiles() {
        val request = ExportRequest(
            ExportProduct.STANDARD_MILEAGE, LocalDate.of(2026, 3, 1), LocalDate.of(2026, 3, 31),
            vehicleId = "van", applicationVersion = "1.0", createdAtEpochMillis = 1_770_000_000_000,
        )
        val files = listOf(
            ExportFile("mileage-reports.csv", CsvEncoder.encode(listOf("miles"), listOf(listOf(340)))),
            ExportFile("notes/help.md", "# Help\n".encodeToByteArray()),
        )
        val artifact = ExportArchiveBuilder.build(request, "report.zip", files, mapOf("day_boundary" to "08:00"), listOf("Sensitive \"data\""))
        assertEquals("application/zip", artifact.mimeType)

        val entries = linkedMapOf<String, ByteArray>()
        // generateSequence stops when nextEntry returns null, and readBytes reads only the current
        // entry's bytes.
        ZipInputStream(artifact.bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entries[it.name] = zip.readBytes() }
        }
        // linkedMapOf keeps the zip's entry order, so this also checks that manifest.json is
        // written first.
        assertEquals(listOf("manifest.json", "mileage-reports.csv", "notes/help.md"), entries.keys.toList())
        val manifest = StrictJson.parseObject(entries.getValue("manifest.json").decodeToString())
        assertEquals(JsonString("towertrail.standard-mileage"), manifest.values["format"])
        assertEquals(JsonString("08:00"), (manifest.values["metadata"] as JsonObject).values["day_boundary"])
        assertEquals(JsonArray(listOf(JsonString("Sensitive \"data\""))), manifest.values["warnings"])
        (manifest.values["files"] as JsonArray).values.map { it as JsonObject }.forEach { file ->
            val path = (file.values["path"] as JsonString).value
            // toHexString gives the lowercase hex of Kotlin's standard library, which the manifest
            // must use for the strings to be equal.
            val digest = MessageDigest.getInstance("SHA-256").digest(entries.getValue(path)).toHexString()
            assertEquals(JsonString(digest), file.values["sha256"])
        }
    }

    @Test
    fun csvQuotesOnlyWhereNeeded() {
        val csv = CsvEncoder.encode(
            listOf("date", "name", "miles", "latitude", "included"),
            listOf(listOf(LocalDate.of(2026, 3, 2), "Depot, \"North\"\nGate", null, -0.0001, true)),
        ).decodeToString()
        // Rows end in CRLF. The field holding a comma, quotes and a newline is wrapped in quotes
        // with its inner quotes doubled. The null becomes an empty field. The date, double and
        // boolean are written plainly, with -0.0001 not in exponent form.
        assertEquals("date,name,miles,latitude,included\r\n2026-03-02,\"Depot, \"\"North\"\"\nGate\",,-0.0001,true\r\n", csv)
    }
}
