/*
 * Stores the most recently written vehicle id in private shared preferences, under a fixed file
 * name and key.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import android.content.Context
import androidx.core.content.edit

class LastVehicleStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun write(vehicleId: String) {
        // Returns early when the stored id already equals the new one, so writing the same id
        // again applies no edit.
        if (preferences.getString(LAST_VEHICLE_ID, null) == vehicleId) return
        preferences.edit { putString(LAST_VEHICLE_ID, vehicleId) }
    }

    private companion object {
        const val PREFERENCES_NAME = "mileage_navigation"
        const val LAST_VEHICLE_ID = "last_vehicle_id"
    }
}
