/*
 * Builds MileageViewModel instances for ViewModelProvider, passing the repository, last-vehicle
 * store and optional location provider, while the clock keeps its UTC default.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.co.drameren.towertrailmc.data.location.CombinedLocationProvider
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository

class MileageViewModelFactory(
    private val repository: RoomMileageRepository,
    private val lastVehicleStore: LastVehicleStore,
    private val locations: CombinedLocationProvider? = null
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException for any class MileageViewModel cannot be assigned to,
        // which makes the unchecked cast below hold.
        require(modelClass.isAssignableFrom(MileageViewModel::class.java))
        return MileageViewModel(repository, lastVehicleStore, locations = locations) as T
    }
}
