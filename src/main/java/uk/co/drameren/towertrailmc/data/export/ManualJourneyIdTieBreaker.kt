/*
 * Wraps another manual-journey comparator and, only on a tie, orders by manualJourneyId, so
 * journeys with equal primary keys still sort deterministically.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity

private class ManualJourneyIdTieBreaker(
    private val previous: Comparator<ManualJourneyEntity>,
) : Comparator<ManualJourneyEntity> {
    /**
     * previous decides whenever it is non-zero; a 0 becomes null via takeIf and falls through to
     * the id comparison.
     */
    override fun compare(a: ManualJourneyEntity, b: ManualJourneyEntity): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.manualJourneyId, b.manualJourneyId)
}
