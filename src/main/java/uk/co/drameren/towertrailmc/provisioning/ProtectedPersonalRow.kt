/*
 * Describes one site in the dataset: coordinates, postcode, an optional radius in meters, an
 * optional external id and a role.
 */
package uk.co.drameren.towertrailmc.provisioning

data class ProtectedPersonalRow(
    val personalId: String,
    val siteName: String,
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val gateContinuationRadiusMeters: Int?,
    val locationType: String,
    val externalSiteId: String?,
    val role: LocationRole,
) {
    /**
     * Computed again from locationType on every read, so it is not part of equals, hashCode or
     * copy.
     */
    val evidenceClass: EvidenceClass get() = resolveEvidenceClass(locationType)
}
