/*
 * Computes the great-circle distance in metres between two points given in degrees, treating the
 * Earth as a sphere.
 */
package uk.co.drameren.towertrailmc.domain.activity

internal object GeoDistance {
    // Great-circle distance using the haversine formula.
    fun meters(
        startLatitude: Double,
        startLongitude: Double,
        endLatitude: Double,
        endLongitude: Double,
    ): Double {
        val earthRadiusMetres = 6_371_000.0
        val startLat = Math.toRadians(startLatitude)
        val endLat = Math.toRadians(endLatitude)
        val latitudeDelta = Math.toRadians(endLatitude - startLatitude)
        val longitudeDelta = Math.toRadians(endLongitude - startLongitude)
        val sinLatitude = kotlin.math.sin(latitudeDelta / 2.0)
        val sinLongitude = kotlin.math.sin(longitudeDelta / 2.0)
        val haversine =
            sinLatitude * sinLatitude +
                kotlin.math.cos(startLat) *
                kotlin.math.cos(endLat) *
                sinLongitude *
                sinLongitude
        // Clamping to 0..1 keeps both square roots real if rounding pushes the term slightly
        // outside that range.
        val c =
            2.0 *
                kotlin.math.atan2(
                    kotlin.math.sqrt(haversine.coerceIn(0.0, 1.0)),
                    kotlin.math.sqrt(1.0 - haversine.coerceIn(0.0, 1.0)),
                )
        // For example, points one degree of latitude apart give c ≈ 0.017453 radians, so about
        // 111,195 metres.
        return earthRadiusMetres * c
    }
}
