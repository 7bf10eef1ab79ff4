/*
 * Builds an UpdateViewModel backed by a new UpdateRepository on the application context, whatever
 * modelClass is asked for.
 */
package uk.co.drameren.towertrailmc.ui.updates

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class UpdateViewModelFactory(
    private val context: Context,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return UpdateViewModel(
            UpdateRepository(context.applicationContext),
        ) as T
    }
}
