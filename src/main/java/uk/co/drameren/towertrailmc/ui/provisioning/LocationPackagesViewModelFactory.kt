/*
 * Builds LocationPackagesViewModel from a repository and a suspend hook, both passed straight
 * through; the hook defaults to doing nothing.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.drameren.towertrailmc.data.location.LocationPackageRepository

class LocationPackagesViewModelFactory(
    private val repository: LocationPackageRepository,
    private val beforeMutation: suspend () -> Unit = {}
) : ViewModelProvider.Factory {
    // The cast is unchecked because create ignores modelClass and returns a
    // LocationPackagesViewModel whatever type is asked for.
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LocationPackagesViewModel(repository, beforeMutation) as T
}
