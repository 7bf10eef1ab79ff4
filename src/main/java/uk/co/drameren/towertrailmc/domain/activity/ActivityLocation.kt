/*
 * Describes one place used for activity matching: its identifiers, optional package provenance,
 * ownership, site name, postcode, coordinates, an optional gate continuation radius in meters,
 * evidence class and role.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class ActivityLocation(
    val stableKey: String,
    val locationId: String,
    val packageId: String?,
    val packageVersion: String?,
    val rowsSha256: String?,
    val ownership: ActivityLocationOwnership,
    val siteName: String,
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val gateContinuationRadiusMeters: Int?,
    val rawLocationType: String?,
    val evidenceClass: ActivityEvidenceClass,
    val externalSiteId: String?,
    val sourceFlag: String?,
    val role: String,
)
