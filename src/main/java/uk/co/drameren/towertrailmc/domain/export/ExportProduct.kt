/*
 * Lists the export kinds, each pairing a format identifier with the stem used to name the exported
 * file.
 */
package uk.co.drameren.towertrailmc.domain.export

enum class ExportProduct(
    val formatId: String,
    val fileStem: String,
) {
    SIMPLE_JOURNEY("towertrail.simple-journey", "towertrail-simple-journeys"),
    ACTIVITY_EVIDENCE("towertrail.activity-evidence", "towertrail-activity-evidence"),
    /**
     * Unlike the other entries, this stem does not repeat the format identifier's wording.
     */
    STANDARD_MILEAGE("towertrail.standard-mileage", "towertrail-monthly-report"),
    MILEAGE_AUDIT("towertrail.mileage-audit", "towertrail-mileage-audit")
}
