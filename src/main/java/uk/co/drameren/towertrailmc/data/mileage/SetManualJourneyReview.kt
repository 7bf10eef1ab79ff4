/*
 * Switches a manual journey between INCLUDED and IGNORED and stamps updatedAtEpochMillis. The
 * ignore reason is replaced outright, so ignoring with a reason that normalizes to null clears any
 * earlier reason. The note field is not changed.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.setManualJourneyReviewTransaction(
    manualJourneyId: String,
    included: Boolean,
    ignoreReason: String?,
): MileageWriteResult {
    val existing = dao.manualJourneyById(manualJourneyId) ?: return MileageWriteResult.Failure(
        message = "Manual Journey no longer exists.",
    )
    dao.updateManualJourney(
        existing.copy(
            reviewState = if (included) "INCLUDED" else "IGNORED",
            ignoreReason = if (included) null else MileageRules.normalizeOptional(ignoreReason),
            updatedAtEpochMillis = nowEpochMillis(),
        ),
    )
    return MileageWriteResult.Success(manualJourneyId)
}
