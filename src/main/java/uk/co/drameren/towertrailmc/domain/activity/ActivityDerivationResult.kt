/*
 * Carries both outputs of one derivation: travel stops and the journeys built from them.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class ActivityDerivationResult(
    val travelStops: List<TravelStopEntry>,
    val smartJourneys: List<SmartJourney>,
)
