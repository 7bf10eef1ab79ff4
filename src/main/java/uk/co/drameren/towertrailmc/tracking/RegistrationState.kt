/*
 * Registration lifecycle of transition updates, stored in TrackingStatus and set by
 * TrackingController.
 */
package uk.co.drameren.towertrailmc.tracking

enum class RegistrationState {
    OFF,
    NOT_REGISTERED,
    REGISTERING,
    REGISTERED,
    PERMISSION_MISSING,
    FAILED,
}
