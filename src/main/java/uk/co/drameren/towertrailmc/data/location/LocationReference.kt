/*
 * Immutable record of one location: identity keys, ownership, site name, postcode, coordinates,
 * evidence class and role, with optional package id, version and rows hash. isActive defaults to
 * true.
 */
package uk.co.drameren.towertrailmc.data.location

import uk.co.drameren.towertrailmc.provisioning.EvidenceClass

data class LocationReference(
    val stableKey: String,
    val locationId: String,
    val packageId: String?,
    val packageVersion: String?,
    val rowsSha256: String?,
    val ownership: LocationOwnership,
    val siteName: String,
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val gateContinuationRadiusMeters: Int?,
    val locationType: String?,
    val evidenceClass: EvidenceClass,
    val externalSiteId: String?,
    val sourceFlag: String?,
    val role: String,
    val isActive: Boolean = true,
)
