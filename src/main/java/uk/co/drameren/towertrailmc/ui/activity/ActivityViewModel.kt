/*
 * Exposes activity history, tracking status and location references to the UI as state flows, and
 * passes tracking commands on to the tracking controller. The history flow merges four repository
 * streams into one ActivityUiState, then overlays the staleness flag and the rebuild status held
 * in rebuildState. rebuildState is the only state written here. forceRebuild sets it before
 * launching the repository rebuild, and resets it when the result arrives.
 */
package uk.co.drameren.towertrailmc.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.drameren.towertrailmc.data.activity.ActivityDerivationRepository
import uk.co.drameren.towertrailmc.data.activity.ActivityRebuildResult
import uk.co.drameren.towertrailmc.data.location.CombinedLocationProvider
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.tracking.TrackingController
import uk.co.drameren.towertrailmc.tracking.TrackingStatus

class ActivityViewModel(
    private val repository: ActivityDerivationRepository,
    private val trackingController: TrackingController,
    locationProvider: CombinedLocationProvider
) : ViewModel() {
    val tracking: StateFlow<TrackingStatus> = trackingController.status

    // Whether a rebuild is running, and the message from the last finished rebuild.
    private val rebuildState = MutableStateFlow(false to null as String?)
    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves, so a short gap such as
     * a configuration change keeps it running; the replay expiration of 0 resets the cached value
     * to the initial one as soon as sharing stops.
     */
    private val whileVisible = SharingStarted.WhileSubscribed(5000L, 0L)

    /**
     * The nested combine is needed because four flows are merged before staleness is added; until
     * every source has emitted once, subscribers see the default ActivityUiState().
     */
    val history: StateFlow<ActivityUiState> = combine(
        combine(
            repository.observeCurrentSmartJourneys(),
            repository.observeRawTransitions(),
            repository.observeCurrentTravelStops(),
            repository.observeMembership()
        ) { journeys, raw, travelStops, membership ->
            ActivityUiState(
                smartJourneys = journeys,
                rawTransitions = raw,
                travelStops = travelStops,
                membership = membership
            )
        },
        repository.observeStaleness()
    ) { state, stale -> state.copy(derivedOutputStale = stale) }
        .combine(rebuildState) { state, (running, message) ->
            state.copy(isRebuilding = running, rebuildMessage = message)
        }
        .stateIn(viewModelScope, whileVisible, ActivityUiState())

    // A failed lookup yields an empty list instead of an error.
    val locationReferences: StateFlow<List<LocationReference>> =
        flow {
            // With no stop timeout, the snapshot is looked up again each time a subscriber arrives
            // after all previous ones have left.
            emit(locationProvider.lookupSnapshot())
        }.catch { error ->
            if (error is Exception) emit(emptyList()) else throw error
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(0L, 0L), emptyList())

    fun refreshTrackingState() = trackingController.refreshDeviceState()

    fun startTracking() {
        viewModelScope.launch {
            trackingController.startTracking()
        }
    }

    fun stopTracking() {
        viewModelScope.launch { trackingController.stopTracking() }
    }

    fun refreshRegistration() {
        viewModelScope.launch { trackingController.refreshRegistration("Manual refresh") }
    }

    fun permissionsChanged() {
        trackingController.refreshDeviceState()
        // Re-registration runs only when tracking is expected to be on, and the status is read
        // after the device state refresh above.
        if (trackingController.status.value.expectedOn) {
            viewModelScope.launch { trackingController.refreshRegistration("Permissions updated") }
        }
    }

    fun setNotificationIndicatorEnabled(enabled: Boolean) {
        trackingController.setNotificationIndicatorEnabled(enabled)
    }

    fun forceRebuild() {
        // While a rebuild is running, repeat calls return at once; a new rebuild clears the
        // previous message to null.
        if (rebuildState.value.first) return
        rebuildState.value = true to null
        viewModelScope.launch {
            // Each result type sets running back to false: Complete gives a message with the
            // journey count, and Failed passes its own message through.
            when (val result = repository.fullRebuild()) {
                is ActivityRebuildResult.Complete -> rebuildState.value = false to
                    "Activity rebuilt: ${result.smartJourneyCount} journey(s) published."
                is ActivityRebuildResult.Failed -> rebuildState.value = false to result.message
            }
        }
    }
}
