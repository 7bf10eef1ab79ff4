/*
 * Checks the endpoint details before any database work, so invalid input returns Invalid with its
 * issues and no transaction opens.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.annotateEndpointChecked(
    id: String,
    start: Boolean,
    details: EndpointDetails,
): MileageWriteResult {
    val issues = details.validationIssues()
    if (issues.isNotEmpty()) return MileageWriteResult.Invalid(issues)
    // The journey lookup, the annotation write and the review invalidation commit or roll back
    // together.
    return database.withTransaction {
        annotateEndpointInTransaction(id, start, details)
    }
}
