/*
 * Saves a manual journey in two stages. First it normalizes the optional text fields with
 * MileageRules.normalizeOptional and collects validation issues from the journey rules and from
 * any start and end details. If there are any issues, it returns Invalid without touching the
 * database. Otherwise it runs saveManualJourneyWrite inside one Room transaction.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction

import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.saveManualJourneyBlock(
    input: ManualJourneyInput,
    confirmOutsideWindow: Boolean,
): MileageWriteResult {
    val normalized = input.copy(
        startLocationText = MileageRules.normalizeOptional(input.startLocationText),
        endLocationText = MileageRules.normalizeOptional(input.endLocationText),
        purpose = MileageRules.normalizeOptional(input.purpose),
        note = MileageRules.normalizeOptional(input.note),
    )
    val validationIssues = JourneyReviewRules.validateManualJourney(normalized) +
        normalized.startDetails?.validationIssues().orEmpty() +
        normalized.endDetails?.validationIssues().orEmpty()
    if (validationIssues.isNotEmpty()) return MileageWriteResult.Invalid(validationIssues)

    return database.withTransaction {
        // Both values are passed on: the write reads the report id and journey id from the raw
        // input, and the stored field values from the normalized copy.
        saveManualJourneyWrite(input, confirmOutsideWindow, normalized)
    }
}
