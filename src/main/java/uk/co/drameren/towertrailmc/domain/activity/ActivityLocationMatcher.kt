/*
 * Finds the stored locations nearest to a coordinate within the configured match radius, keeping
 * each one within a millimetre of the closest as a tie. A latitude window skips far locations
 * before any real distance is computed. A running nearest distance then drops or clears
 * candidates, and a final pass removes entries left behind by a later, slightly closer one. Ties
 * are ordered personal, then fuelsave source, then work, then the rest, by stable key, then
 * distance.
 */
package uk.co.drameren.towertrailmc.domain.activity

import kotlin.math.abs
import kotlin.math.min

class ActivityLocationMatcher(private val rules: ActivityRules) {
    fun match(
        latitude: Double?,
        longitude: Double?,
        locations: List<ActivityLocation>
    ): ActivityLocationMatch? {
        if (latitude == null || longitude == null || !latitude.isFinite() || !longitude.isFinite()) {
            return null
        }
        // Cheap latitude pre-filter before computing the real distance.
        val latitudeDegreeRadius =
            rules.locationMatchRadiusMeters / MINIMUM_LATITUDE_METRES_PER_DEGREE
        var nearest = Double.POSITIVE_INFINITY
        val candidates = buildList {
            locations.forEach { location ->
                if (abs(location.latitude - latitude) > latitudeDegreeRadius ||
                    !location.latitude.isFinite()
                ) {
                    return@forEach
                }
                require(
                    location.gateContinuationRadiusMeters == null ||
                        location.gateContinuationRadiusMeters >= 0
                ) { "Location ${location.stableKey} has a negative gate radius." }
                val distance = GeoDistance.meters(
                    latitude,
                    longitude,
                    location.latitude,
                    location.longitude
                )
                if (!distance.isFinite() ||
                    distance > rules.locationMatchRadiusMeters ||
                    distance - nearest > TIE_TOLERANCE_METRES
                ) {
                    return@forEach
                }
                // A candidate more than the tolerance closer than all earlier ones makes every
                // earlier entry a non-tie.
                if (nearest - distance > TIE_TOLERANCE_METRES) {
                    clear()
                }
                nearest = min(nearest, distance)
                add(
                    MatchedLocationCandidate(
                        location = location,
                        distanceMeters = distance,
                        appliedGateRadiusMeters = location.gateContinuationRadiusMeters
                            ?: rules.defaultGateRadiusMeters
                    )
                )
            }
        }
        // Entries 10.0000, 10.0009 and then 9.9995 m are all kept during the scan, but 10.0009 is
        // now 0.0014 m beyond the nearest, so it is dropped here.
        val tied = candidates.filterTo(mutableListOf()) {
            it.distanceMeters - nearest <= TIE_TOLERANCE_METRES
        }.sortedWith(PRIMARY_ORDER.thenBy { it.distanceMeters })
        return tied.firstOrNull()?.let { ActivityLocationMatch(it, tied) }
    }

    private companion object {
        const val TIE_TOLERANCE_METRES = 0.001
        const val MINIMUM_LATITUDE_METRES_PER_DEGREE = 110_000.0
        val PRIMARY_ORDER = compareBy<MatchedLocationCandidate> { candidate ->
            when {
                candidate.location.evidenceClass == ActivityEvidenceClass.PERSONAL -> 0
                candidate.location.sourceFlag.equals("fuelsave", ignoreCase = true) -> 1
                candidate.location.evidenceClass == ActivityEvidenceClass.WORK -> 2
                else -> 3
            }
        }.thenBy { it.location.stableKey }
    }
}
