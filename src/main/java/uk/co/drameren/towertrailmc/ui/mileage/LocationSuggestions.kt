package uk.co.drameren.towertrailmc.ui.mileage

import java.util.Locale
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.activity.GeoDistance
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

/**
 * The stable key breaks ties between equal lowercase names, so the order is deterministic.
 */
private val CustomLocationOrder = Comparator<LocationReference> { left, right ->
    compareValues(left.siteName.lowercase(Locale.UK), right.siteName.lowercase(Locale.UK))
        .takeIf { it != 0 }
        ?: compareValues(left.stableKey, right.stableKey)
}

/**
 * Filters locations whose site name contains the trimmed query, ignoring case. With valid
 * coordinates the matches are ordered nearest first; ties, and all matches otherwise, fall back
 * to the lowercase site name and then the stable key.
 */
internal fun matchingLocationSuggestions(
    rows: List<LocationReference>,
    name: String,
    capturedLatitude: Double? = null,
    capturedLongitude: Double? = null,
): List<LocationReference> {
    // A query that is blank after trimming matches every row, since contains("") is always true.
    val search = name.trim()
    val matches = rows.filter { it.siteName.contains(search, ignoreCase = true) }
    // Missing or out-of-range coordinates fall back to name order rather than measuring distances
    // from an invalid point.
    if (
        capturedLatitude != null &&
        capturedLatitude in -90.0..90.0 &&
        capturedLongitude != null &&
        capturedLongitude in -180.0..180.0
    ) {
        // Each distance is computed once per match, not on every comparison.
        return matches
            .map { it to GeoDistance.meters(capturedLatitude, capturedLongitude, it.latitude, it.longitude) }
            .sortedWith { (left, leftDistance), (right, rightDistance) ->
                compareValues(leftDistance, rightDistance)
                    .takeIf { it != 0 }
                    ?: CustomLocationOrder.compare(left, right)
            }
            .map { it.first }
    }
    return matches.sortedWith(CustomLocationOrder)
}

/** Builds a user-entered report location that carries only the given name. */
internal fun customReportLocation(name: String): EndpointDetails =
    EndpointDetails(name = name, ownership = "USER_ENTERED")
