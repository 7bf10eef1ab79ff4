/*
 * Joins parent copied-journey rows with their member rows, yielding one CopiedJourney per parent
 * in parent order.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney

internal fun copiedJourneysWithMembers(
    parents: List<CopiedJourneyEntity>,
    members: List<CopiedJourneyMemberEntity>,
): List<CopiedJourney> {
    val membersByJourney = members.groupBy { it.copiedJourneyId }
    return parents.map { copyJourney ->
        copyJourney.toDomain(membersByJourney[copyJourney.copiedJourneyId].orEmpty())
    }
}
