/*
 * Holds the parameters of one export and rejects inconsistent combinations when constructed.
 */
package uk.co.drameren.towertrailmc.domain.export

import java.time.LocalDate

data class ExportRequest(
    val product: ExportProduct,
    val fromDate: LocalDate,
    val toDate: LocalDate,
    val vehicleId: String? = null,
    val applicationVersion: String,
    val createdAtEpochMillis: Long = System.currentTimeMillis()
) {
    init {
        // Equal start and end dates pass; only an end before the start throws
        // IllegalArgumentException.
        require(!toDate.isBefore(fromDate)) { "Export end date cannot precede start date." }
        // Only activity-evidence exports may omit the vehicle; any other product with a null or
        // blank vehicleId throws.
        require(product == ExportProduct.ACTIVITY_EVIDENCE || !vehicleId.isNullOrBlank()) {
            "Mileage exports require a vehicle."
        }
    }
}
