/*
 * Labels which write a successful MileageOperation came from.
 */
package uk.co.drameren.towertrailmc.ui.mileage

enum class OperationKind {
    CREATE_VEHICLE,
    UPDATE_VEHICLE,
    SAVE_READING,
    JOURNEY_REVIEW,
    DELETE_READING
}
