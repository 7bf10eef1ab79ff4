package uk.co.drameren.towertrailmc.ui.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

/**
 * Manual journeys are tagged JOURNEY_REVIEW rather than having a save kind of their own.
 */
private fun PendingWrite.operationKind(): OperationKind = when (this) {
    is PendingWrite.CreateVehicle -> OperationKind.CREATE_VEHICLE
    is PendingWrite.UpdateVehicle -> OperationKind.UPDATE_VEHICLE
    is PendingWrite.SaveReading -> OperationKind.SAVE_READING
    is PendingWrite.SaveManualJourney -> OperationKind.JOURNEY_REVIEW
    is PendingWrite.DeleteReading -> OperationKind.DELETE_READING
}

/**
 * Invalid issues are joined one per line into a single error message. Failure passes its message
 * through as is.
 */
private fun MileageWriteResult.toUiOperation(kind: OperationKind): MileageOperation = when (this) {
    is MileageWriteResult.Success -> MileageOperation.Success(id, kind)
    is MileageWriteResult.Invalid -> MileageOperation.Error(issues.joinToString("\n") { it.message })
    is MileageWriteResult.DuplicateRegistration -> MileageOperation.DuplicateRegistration(existingVehicleId)
    is MileageWriteResult.DuplicateClosingReading -> MileageOperation.DuplicateClosingReading(existingReadingId)
    is MileageWriteResult.ConfirmationRequired -> MileageOperation.ConfirmationRequired(message)
    is MileageWriteResult.Failure -> MileageOperation.Error(message)
}
