/*
 * Builds ActivityViewModel for ViewModelProvider, passing it the repository, tracking controller
 * and location provider this factory holds.
 */
package uk.co.drameren.towertrailmc.ui.activity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.drameren.towertrailmc.data.activity.ActivityDerivationRepository
import uk.co.drameren.towertrailmc.data.location.CombinedLocationProvider
import uk.co.drameren.towertrailmc.tracking.TrackingController

class ActivityViewModelFactory(
    private val repository: ActivityDerivationRepository,
    private val trackingController: TrackingController,
    private val locationProvider: CombinedLocationProvider
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless the requested class is ActivityViewModel or one
        // of its supertypes.
        require(modelClass.isAssignableFrom(ActivityViewModel::class.java))
        // The cast holds because the require check above ensures that T is a supertype of
        // ActivityViewModel.
        @Suppress("UNCHECKED_CAST")
        return ActivityViewModel(repository, trackingController, locationProvider) as T
    }
}
