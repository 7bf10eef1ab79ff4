package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

// This file shows part of the class RoomMileageRepository. This part holds the
// suspending write operations for copied and manual journeys, which run through
// the shared safe-write wrapper (some of them inside a database transaction),
// and the resume step that copies a journey when no activity state exists yet.
//
// Members used here but declared elsewhere in the class:
//   suspend fun compareActivityForReport(mileageReportId: String, forceWindowDerivation: Boolean = true): MileageWriteResult
//   private suspend fun attemptJourneyCopy(mileageReportId: String, forceWindowDerivation: Boolean): MileageWriteResult
//   private suspend fun writeSafely(block: suspend () -> MileageWriteResult): MileageWriteResult
class RoomMileageRepository(
    private val database: MileageDatabase,
    private val dao: MileageDao,
) {
    suspend fun updateCopiedJourneyDetails(
        copiedJourneyId: String,
        note: String?,
        ignoreReason: String?,
    ): MileageWriteResult = writeSafely {
        // The update runs inside one transaction, so its writes commit or roll back together.
        database.withTransaction { updateCopiedJourneyDetailsTransaction(copiedJourneyId, note, ignoreReason) }
    }

    suspend fun saveManualJourney(
        input: ManualJourneyInput,
        confirmOutsideWindow: Boolean = false,
    ): MileageWriteResult = writeSafely {
        saveManualJourneyBlock(input, confirmOutsideWindow)
    }

    suspend fun setManualJourneyReview(
        manualJourneyId: String,
        included: Boolean,
        ignoreReason: String? = null,
    ): MileageWriteResult = writeSafely {
        database.withTransaction { setManualJourneyReviewTransaction(manualJourneyId, included, ignoreReason) }
    }

    suspend fun deleteManualJourney(
        manualJourneyId: String,
    ): MileageWriteResult = writeSafely {
        val deleted = dao.deleteManualJourney(manualJourneyId)
        // Only a count of exactly one row counts as deleted. Zero means the journey was already
        // gone, and this reports a failure.
        if (deleted == 1) {
            MileageWriteResult.Success(manualJourneyId)
        } else {
            MileageWriteResult.Failure("Manual Journey no longer exists.")
        }
    }

    suspend fun resumeJourneyCopyIfNeeded(mileageReportId: String): MileageWriteResult {
        // An existing activity state for the report means there is nothing to resume, so this
        // reports success with the report id and skips the copy.
        if (dao.activityStateForReport(mileageReportId) != null) {
            return MileageWriteResult.Success(mileageReportId)
        }
        // This passes forceWindowDerivation as false, unlike the default true of
        // compareActivityForReport.
        return attemptJourneyCopy(mileageReportId, forceWindowDerivation = false)
    }

}
