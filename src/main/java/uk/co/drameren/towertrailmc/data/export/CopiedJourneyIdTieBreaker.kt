/*
 * Wraps another copied-journey comparator and, only on a tie, falls back to copiedJourneyId, so
 * equal primary keys still give a fixed order.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity

private class CopiedJourneyIdTieBreaker(
    private val previous: Comparator<CopiedJourneyEntity>,
) : Comparator<CopiedJourneyEntity> {
    /**
     * takeIf turns 0 into null so the elvis reaches the id comparison; non-zero results pass
     * through unchanged.
     */
    override fun compare(a: CopiedJourneyEntity, b: CopiedJourneyEntity): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.copiedJourneyId, b.copiedJourneyId)
}
