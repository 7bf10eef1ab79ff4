/*
 * Holds one location from a package, with its evidence class and fuelsave flag derived from the
 * stored text each time they are read.
 */
package uk.co.drameren.towertrailmc.provisioning

data class LocationPackageRow(
    val locationId: String,
    val siteName: String,
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val gateContinuationRadiusMeters: Int?,
    val locationType: String?,
    val externalSiteId: String?,
    val sourceFlag: String?,
    val role: LocationRole = LocationRole.NONE
) {
    val evidenceClass: EvidenceClass get() = resolveEvidenceClass(locationType)
    /**
     * A null flag gives false, and case is ignored, so "FUELSAVE" counts.
     */
    val isFuelsave: Boolean get() = sourceFlag.equals("fuelsave", ignoreCase = true)
}
