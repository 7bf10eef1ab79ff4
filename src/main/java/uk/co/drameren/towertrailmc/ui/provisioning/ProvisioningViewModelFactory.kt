/*
 * Builds ProvisioningViewModel with a location repository and a suspend hook that runs before
 * location changes; by default the hook does nothing.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationRepository

class ProvisioningViewModelFactory(
    private val locationRepository: ActivityLocationRepository,
    private val beforeLocationMutation: suspend () -> Unit = {},
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The cast is unchecked because a ProvisioningViewModel is returned whatever modelClass
        // asks for.
        @Suppress("UNCHECKED_CAST")
        return ProvisioningViewModel(locationRepository, beforeLocationMutation) as T
    }
}
