/*
 * Packs activity states, copied journeys and manual journeys, in that order, into one Triple that
 * is read back as first, second and third.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState

internal fun journeysTriple(
    activities: List<MileageActivityState>,
    copies: List<CopiedJourney>,
    manual: List<ManualJourney>,
) = Triple(activities, copies, manual)
