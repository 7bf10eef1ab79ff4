/*
 * Turns an uploaded .xlsx byte array into a BuilderWorkbook by following package relationships
 * from the root to the workbook, its first sheet (which must be named Locations), that sheet's
 * TowerTrailLocations table and the optional shared strings. It then streams the sheet XML through
 * a SheetReader built from the table layout and strings. Every failure surfaces as a
 * WorkbookError.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal object LocationWorkbookReader {
    const val MAX_WORKBOOK_BYTES = 8 * 1024 * 1024
    const val MAX_EXPANDED_BYTES = 32 * 1024 * 1024

    fun read(bytes: ByteArray): BuilderWorkbook {
        expect(bytes.size in 1..MAX_WORKBOOK_BYTES) { "Workbook must be between 1 byte and 8 MiB." }
        try {
            val archive = WorkbookArchive(bytes)
            archive.checkContentTypes()
            val rootRelationships = archive.relationships("")
            val workbookPath = rootRelationships.singlePart("officeDocument", "Workbook")
            val sheetRelationshipId = archive.part(workbookPath).firstLocationSheet()
            val workbookRelationships = archive.relationships(workbookPath)
            val sheetPath = workbookRelationships.target(sheetRelationshipId, "worksheet", "Locations worksheet")
            val sheetRelationships = archive.relationships(sheetPath)
            val tablePath = sheetRelationships.singlePart("table", "TowerTrailLocations table")
            val table = archive.part(tablePath).readTable()
            val sharedStringsPath = workbookRelationships.singleOptionalPart(
                "sharedStrings", "Shared strings"
            )
            // Shared strings are loaded before the sheet is parsed because SheetReader receives
            // them when it is built; a workbook without that part gets an empty list.
            val sharedStrings = sharedStringsPath?.let { archive.part(it).readStrings() } ?: emptyList()
            val sheetReader = SheetReader(table, sharedStrings)
            parseXml(archive.part(sheetPath), sheetReader)
            // The sheet's own table reference id is only known once its XML has been parsed, so
            // this check runs last and confirms that it resolves to the same table part whose
            // columns were used.
            expect(sheetRelationships.target(
                sheetReader.tableId, "table", "TowerTrailLocations table"
            ) == tablePath) { "Locations must reference the TowerTrailLocations table." }
            return sheetReader.finish(bytes)
        } catch (error: WorkbookError) {
            throw error
        } catch (error: Exception) {
            throw WorkbookError("Workbook could not be read as a valid .xlsx file.")
        }
    }
}
