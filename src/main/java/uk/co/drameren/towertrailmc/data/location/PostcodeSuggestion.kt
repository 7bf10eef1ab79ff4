/*
 * Pairs a postcode with its coordinates and an optional distance in metres, which is null unless
 * supplied.
 */
package uk.co.drameren.towertrailmc.data.location

data class PostcodeSuggestion(
    val postcode: String,
    val latitude: Double,
    val longitude: Double,
    val distanceMetres: Double? = null,
)
