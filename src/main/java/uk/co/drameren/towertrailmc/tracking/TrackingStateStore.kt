/*
 * Saves a TrackingStatus into private SharedPreferences and builds it again on read. Permissions
 * are not stored, so read always returns default TrackingPermissions. Missing or unknown values
 * fall back to defaults.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import android.content.SharedPreferences

class TrackingStateStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun read(): TrackingStatus {
        val expectedOn = preferences.getBoolean(KEY_EXPECTED_ON, false)
        // When no state is stored, tracking that is expected on reads as NOT_REGISTERED, and
        // otherwise as OFF.
        val fallbackState = if (expectedOn) RegistrationState.NOT_REGISTERED else RegistrationState.OFF
        // A stored name that matches no RegistrationState entry also takes the fallback.
        val registrationState = preferences.getString(KEY_REGISTRATION_STATE, null)
            ?.let { name -> RegistrationState.entries.firstOrNull { it.name == name } }
            ?: fallbackState
        return TrackingStatus(
            expectedOn = expectedOn,
            registrationState = registrationState,
            lastRefreshEpochMillis = preferences.getLong(KEY_LAST_REFRESH, 0L).takeIf { it > 0L },
            lastRefreshResult = preferences.getString(KEY_LAST_RESULT, null),
            notificationIndicatorEnabled = preferences.getBoolean(KEY_NOTIFICATION_INDICATOR, true)
        )
    }

    fun write(status: TrackingStatus) {
        preferences.edit().apply {
            putBoolean(KEY_EXPECTED_ON, status.expectedOn)
            putString(KEY_REGISTRATION_STATE, status.registrationState.name)
            // Null fields remove their keys rather than storing a marker, so read sees them as
            // absent.
            if (status.lastRefreshEpochMillis != null) {
                putLong(KEY_LAST_REFRESH, status.lastRefreshEpochMillis)
            } else {
                remove(KEY_LAST_REFRESH)
            }
            if (status.lastRefreshResult == null) {
                remove(KEY_LAST_RESULT)
            } else {
                putString(KEY_LAST_RESULT, status.lastRefreshResult)
            }
            putBoolean(KEY_NOTIFICATION_INDICATOR, status.notificationIndicatorEnabled)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read straight after still sees the edit.
            apply()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "activity_tracking_state"
        const val KEY_EXPECTED_ON = "expected_on"
        const val KEY_REGISTRATION_STATE = "registration_state"
        const val KEY_LAST_REFRESH = "last_refresh_epoch_millis"
        const val KEY_LAST_RESULT = "last_refresh_result"
        const val KEY_NOTIFICATION_INDICATOR = "notification_indicator_enabled"
    }
}
