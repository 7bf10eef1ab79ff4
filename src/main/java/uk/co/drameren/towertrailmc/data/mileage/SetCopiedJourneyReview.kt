/*
 * Switches a copied journey between INCLUDED and IGNORED. When a note or reason normalizes to
 * null, the stored value is kept rather than cleared. Including a journey always clears the ignore
 * reason. Unlike the manual-journey path, this leaves the update timestamp and report review
 * untouched.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.setCopiedJourneyReviewInTransaction(
    copiedJourneyId: String,
    included: Boolean,
    note: String?,
    ignoreReason: String?,
): MileageWriteResult {
    val existing = dao.copiedJourneyById(copiedJourneyId) ?: return MileageWriteResult.Failure(
        message = "Journey copy no longer exists.",
    )
    dao.updateCopiedJourney(
        existing.copy(
            reviewState = if (included) "INCLUDED" else "IGNORED",
            note = MileageRules.normalizeOptional(note) ?: existing.note,
            ignoreReason = if (included) null else MileageRules.normalizeOptional(ignoreReason) ?: existing.ignoreReason,
        ),
    )
    return MileageWriteResult.Success(copiedJourneyId)
}
