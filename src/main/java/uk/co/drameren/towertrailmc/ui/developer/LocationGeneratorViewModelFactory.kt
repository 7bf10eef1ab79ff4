/*
 * Builds LocationGeneratorViewModel with the application context's ContentResolver, so no Activity
 * is held; any other requested class fails require.
 */
package uk.co.drameren.towertrailmc.ui.developer

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class LocationGeneratorViewModelFactory(context: Context) : ViewModelProvider.Factory {
    private val resolver = context.applicationContext.contentResolver

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        require(modelClass == LocationGeneratorViewModel::class.java)
        return LocationGeneratorViewModel(resolver) as T
    }
}
