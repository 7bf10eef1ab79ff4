/*
 * Holds immutable state for the activity screen: smart journeys, raw transitions, travel stops and
 * membership lists. Flags mark whether derived output is stale and whether a rebuild is running,
 * and an optional rebuild message goes with them. Every field has a default, so ActivityUiState()
 * is an empty, idle starting state.
 */
package uk.co.drameren.towertrailmc.ui.activity

import uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyMembershipEntity
import uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity

data class ActivityUiState(
    val smartJourneys: List<SmartJourneyEntity> = emptyList(),
    val rawTransitions: List<RawActivityTransitionEntity> = emptyList(),
    val travelStops: List<TravelStopEntryEntity> = emptyList(),
    val membership: List<SmartJourneyMembershipEntity> = emptyList(),
    val derivedOutputStale: Boolean = false,
    val isRebuilding: Boolean = false,
    val rebuildMessage: String? = null
)
