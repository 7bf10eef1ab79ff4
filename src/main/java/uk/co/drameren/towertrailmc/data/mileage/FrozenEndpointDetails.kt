/*
 * Builds endpoint details from location rows and fixes them onto a copied journey once. The start
 * and end keys each go through the private overload, which uses a row only when its dataset
 * matches a snapshot stored on the journey and otherwise keeps just the name;
 * endpointDetailsFrozen stops any later rewrite.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

internal fun LocationReference.toEndpointDetails(): EndpointDetails = EndpointDetails(siteName, postcode, latitude, longitude, locationType, role, gateContinuationRadiusMeters, externalSiteId, stableKey, ownership.name, packageVersion, rowsSha256, sourceFlag)

internal fun CopiedJourneyEntity.freezeEndpoints(locations: Map<String, LocationReference>): CopiedJourneyEntity {
    if (endpointDetailsFrozen) return this
    return copy(
        endpointDetailsFrozen = true,
        startFrozen = freezeEndpoints(locations, startLocationKey, startLocationName),
        endFrozen = freezeEndpoints(locations, finalLocationKey, finalLocationName),
    )
}

// Uses the location row only when its dataset matches the snapshot recorded on the journey; otherwise falls back to the name alone.
private fun CopiedJourneyEntity.freezeEndpoints(locations: Map<String, LocationReference>, key: String?, name: String?): EndpointDetails? {
    // For example, packageId p with version 2 and hash h matches a snapshot line p|2|h, and lines
    // with fewer than three fields are skipped; a row without a package id is rejected when the
    // personal snapshot is null.
    val row = key?.let { locations[it] }?.takeIf { location ->
        location.packageId?.let { packageId -> activePackageSnapshot.lineSequence().map(::snapshotFields).any { f -> f.size >= 3 && f[0] == packageId && f[1] == location.packageVersion && f[2] == location.rowsSha256 } }
            ?: (personalDatasetSnapshot?.let(::snapshotFields)?.let { fields -> fields.size >= 3 && fields[2] == location.rowsSha256 } == true)
    }
    // The journey's own name overrides the row's site name; with no usable row and no name, the
    // endpoint is null.
    return row?.toEndpointDetails()?.copy(name = name ?: row.siteName)
        ?: name?.let { EndpointDetails(name = it, stableKey = key) }
}

// Splits a '|'-separated snapshot line; '\' escapes the next character and "\n" stands for a newline.
private fun snapshotFields(value: String): List<String> = buildList { val c = StringBuilder(); var escaped = false; for (ch in value) { if (escaped) { c.append(if (ch == 'n') '\n' else ch); escaped = false } else if (ch == '\\') escaped = true else if (ch == '|') { add(c.toString()); c.clear() } else c.append(ch) }; if (escaped) c.append('\\'); add(c.toString()) }
