/*
 * Suspending supplier that always returns an empty location reference list.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.data.location.LocationReference

internal suspend fun emptyLocationList(): List<LocationReference> = emptyList()
