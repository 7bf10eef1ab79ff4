/*
 * Immutable private location record: name, postcode, coordinates, role and type, with a nullable
 * gate radius and external site ID.
 */
package uk.co.drameren.towertrailmc.data.activity

data class PrivateLocationEntity(
    val personalId: String,
    val name: String,
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val gateContinuationRadiusMeters: Int?,
    val role: String,
    val locationType: String,
    val externalSiteId: String? = null,
)
