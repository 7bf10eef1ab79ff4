/*
 * Deletes a closing odometer reading together with the mileage report that ends at it, in two
 * steps: without confirmation it returns a prompt instead of deleting. Before deleting, the DAO is
 * asked to relink the vehicle's following report from the deleted reading to this report's
 * previous reading.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.deleteClosingReadingTransaction(
    readingId: String,
    confirmed: Boolean,
): MileageWriteResult {
    val reading = dao.readingById(readingId)
        ?: return MileageWriteResult.Failure(
            "Odometer reading no longer exists.",
        )
    if (reading.readingKind != "CLOSING") {
        return MileageWriteResult.Failure(
            "The opening odometer cannot be deleted here.",
        )
    }
    val report = dao.reportByClosingReading(readingId)
        ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
    if (!confirmed) {
        return MileageWriteResult.ConfirmationRequired(
            "Delete this closing reading and its Mileage Report? Its frozen " +
                "Activity copies, Manual Journeys, and review state will be " +
                "permanently removed and will not be transferred to a " +
                "replacement report.",
        )
    }
    dao.relinkFollowingReport(
        vehicleId = reading.vehicleId,
        deletedClosingReadingId = readingId,
        previousReadingId = report.previousReadingId,
        nowEpochMillis = nowEpochMillis(),
    )
    // check throws IllegalStateException unless exactly one row was removed, so a missing or
    // duplicated row aborts instead of returning success.
    check(dao.deleteReport(report.mileageReportId) == 1)
    check(dao.deleteReading(readingId) == 1)
    return MileageWriteResult.Success(readingId)
}
