/*
 * Snapshot of tracking state whose defaults mean tracking off, never refreshed, no permissions
 * granted and the notification indicator on.
 */
package uk.co.drameren.towertrailmc.tracking

data class TrackingStatus(
    val expectedOn: Boolean = false,
    val registrationState: RegistrationState = RegistrationState.OFF,
    val lastRefreshEpochMillis: Long? = null,
    val lastRefreshResult: String? = null,
    val permissions: TrackingPermissions = TrackingPermissions(),
    val notificationIndicatorEnabled: Boolean = true
)
