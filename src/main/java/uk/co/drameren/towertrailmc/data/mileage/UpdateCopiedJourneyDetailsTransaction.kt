package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

/**
 * Changes only the note and ignore reason; the review state stays as it is.
 */
internal suspend fun RoomMileageRepository.updateCopiedJourneyDetailsTransaction(
    copiedJourneyId: String,
    note: String?,
    ignoreReason: String?,
): MileageWriteResult {
    // A copy deleted in the meantime returns Failure, and nothing is written.
    val existing = dao.copiedJourneyById(copiedJourneyId)
        ?: return MileageWriteResult.Failure("Journey copy no longer exists.")
    // The ignore reason is only kept while the copy is marked as ignored.
    dao.updateCopiedJourney(existing.copy(
        note = MileageRules.normalizeOptional(note),
        ignoreReason = if (existing.reviewState == "IGNORED") MileageRules.normalizeOptional(ignoreReason) else null,
    ))
    return MileageWriteResult.Success(copiedJourneyId)
}
