/*
 * Returns the supplied locations when a list is given, otherwise falls back to the repository's
 * own location lookup.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.data.location.LocationReference

internal suspend fun RoomMileageRepository.freezeHistoricalEndpoints(
    suppliedLocations: List<LocationReference>?,
): List<LocationReference> = suppliedLocations ?: locationLookup()
