/*
 * Replaces the annotation on one endpoint of a copied journey, then invalidates its report's
 * review; annotateEndpointChecked runs it inside a Room transaction.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.annotateEndpointInTransaction(
    id: String,
    start: Boolean,
    details: EndpointDetails,
): MileageWriteResult {
    // A missing journey returns Failure before any write, so the review stays as it was.
    val journey = dao.copiedJourneyById(id) ?: return MileageWriteResult.Failure("Journey no longer exists.")
    // Only the chosen endpoint is replaced; the other one keeps its current value.
    dao.updateCopiedJourney(
        if (start) journey.copy(startAnnotation = details) else journey.copy(endAnnotation = details),
    )
    // Any endpoint change makes the report's existing review stale.
    invalidateReview(journey.mileageReportId)
    return MileageWriteResult.Success(id)
}
