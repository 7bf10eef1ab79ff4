/*
 * Performs the database half of saving a manual journey. It loads the parent report and derives
 * the accounting window from the report's date. Unless the caller already confirmed, a journey
 * outside that window returns ConfirmationRequired. Otherwise it inserts a new row or updates the
 * stored one, carrying over review state, ignore reason and creation time. It then invalidates the
 * review of that report.
 */
package uk.co.drameren.towertrailmc.data.mileage

import java.time.LocalDate

import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

/**
 * Runs inside the transaction opened by saveManualJourneyBlock, so the report lookup, window check and
 * write see one consistent state.
 */
internal suspend fun RoomMileageRepository.saveManualJourneyWrite(
    input: ManualJourneyInput,
    confirmOutsideWindow: Boolean,
    normalized: ManualJourneyInput,
): MileageWriteResult {
    // A missing report ends the call with Failure before anything is written.
    val report = dao.reportById(input.mileageReportId)
        ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
    // accountingDate is stored as ISO text; a malformed value makes parse throw, which aborts the
    // surrounding transaction.
    val date = LocalDate.parse(report.accountingDate)
    val window = MileageAccountingDayPolicy.windowFor(date)
    // Times outside the report's accounting window need explicit confirmation.
    if (
        !confirmOutsideWindow &&
        JourneyReviewRules.isOutsideWindow(
            normalized,
            window.start.toEpochMilli(),
            window.endExclusive.toEpochMilli(),
        )
    ) {
        return MileageWriteResult.ConfirmationRequired(
            "This Manual Journey has a time outside the report's 08:00-to-08:00 window.",
        )
    }

    val now = nowEpochMillis()
    // A supplied id with no stored row counts as new: existing stays null, so the row is inserted
    // under a fresh newId() and the supplied id is dropped.
    val existing = input.manualJourneyId?.let { dao.manualJourneyById(it) }
    val entity = ManualJourneyEntity(
        manualJourneyId = existing?.manualJourneyId ?: newId(),
        mileageReportId = report.mileageReportId,
        startTimeEpochMillis = normalized.startTimeEpochMillis,
        endTimeEpochMillis = normalized.endTimeEpochMillis,
        startLocationText = normalized.startLocationText,
        endLocationText = normalized.endLocationText,
        purpose = normalized.purpose,
        note = normalized.note,
        reviewState = existing?.reviewState ?: "INCLUDED",
        ignoreReason = existing?.ignoreReason,
        createdAtEpochMillis = existing?.createdAtEpochMillis ?: now,
        updatedAtEpochMillis = now,
        startDetails = normalized.startDetails,
        endDetails = normalized.endDetails,
    )
    // The choice between insert and update follows the lookup above, not whether the input carried
    // an id.
    if (existing == null) {
        dao.insertManualJourney(entity)
    } else {
        dao.updateManualJourney(entity)
    }
    // This runs after both the insert path and the update path.
    invalidateReview(report.mileageReportId)
    return MileageWriteResult.Success(entity.manualJourneyId)
}
