/*
 * Holds one generation transfer alongside a list of journey transfers.
 */
package uk.co.drameren.towertrailmc.data.activity

data class ActivityCandidateBatch(
    val generation: ActivityGenerationTransfer,
    val journeys: List<ActivityJourneyTransfer>,
)
