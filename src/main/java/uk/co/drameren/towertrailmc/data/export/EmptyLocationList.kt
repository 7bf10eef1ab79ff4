/*
 * Supplies an empty list of location references; the body does no suspending work.
 */
package uk.co.drameren.towertrailmc.data.export

import uk.co.drameren.towertrailmc.data.location.LocationReference

internal suspend fun emptyLocationList(): List<LocationReference> = emptyList()
