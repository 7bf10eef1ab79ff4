/*
 * Holds optional location details for one journey endpoint and checks them, returning every
 * problem found as a field-keyed issue instead of stopping at the first.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class EndpointDetails(
    val name: String? = null,
    val postcode: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationType: String? = null,
    val role: String? = null,
    val gateRadiusMeters: Int? = null,
    val externalId: String? = null,
    val stableKey: String? = null,
    val ownership: String? = null,
    val sourceVersion: String? = null,
    val sourceHash: String? = null,
    val sourceFlag: String? = null,
) {
    fun validationIssues(): List<ValidationIssue> {
        val issues = mutableListOf<ValidationIssue>()
        // isFinite rejects NaN and infinities before the range test; a null latitude is skipped
        // here and is handled only by the pairing check below.
        if (latitude != null && (!latitude.isFinite() || latitude !in -90.0..90.0)) {
            issues += ValidationIssue("latitude", "Enter a valid latitude.")
        }
        if (longitude != null && (!longitude.isFinite() || longitude !in -180.0..180.0)) {
            issues += ValidationIssue("longitude", "Enter a valid longitude.")
        }
        // Fires when exactly one coordinate is set, such as latitude 51.5 with no longitude; both
        // blank passes.
        if ((latitude == null) != (longitude == null)) {
            issues += ValidationIssue("coordinates", "Enter both coordinates, or leave both blank.")
        }
        if (gateRadiusMeters != null && gateRadiusMeters < 0) {
            issues += ValidationIssue("radius", "Gate radius cannot be negative.")
        }
        // Null counts as length 0, and only one issue is added however many of the three texts
        // exceed 500 characters.
        if (listOf(name, postcode, externalId).any { (it?.length ?: 0) > 500 }) {
            issues += ValidationIssue("location", "Location text is too long (maximum 500 characters).")
        }
        return issues
    }
}
