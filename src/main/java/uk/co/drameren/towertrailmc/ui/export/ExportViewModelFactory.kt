/*
 * Creates ExportViewModel instances for ViewModelProvider, and each one receives the repository
 * passed to this factory.
 */
package uk.co.drameren.towertrailmc.ui.export

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass
import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository

class ExportViewModelFactory(
    private val repository: TowerTrailExportRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Throws IllegalArgumentException unless an ExportViewModel can be assigned to the
        // requested class, so the unchecked cast below only runs when it holds.
        require(modelClass.isAssignableFrom(ExportViewModel::class.java))
        return ExportViewModel(repository) as T
    }
}
