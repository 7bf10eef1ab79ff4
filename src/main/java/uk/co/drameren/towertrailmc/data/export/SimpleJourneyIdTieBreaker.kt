/*
 * Wraps another simple-journey comparator and, only when it reports a tie, orders by row id,
 * giving each equal-key group a fixed order.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository.SimpleJourneyRow

private class SimpleJourneyIdTieBreaker(
    private val previous: Comparator<SimpleJourneyRow>,
) : Comparator<SimpleJourneyRow> {
    /**
     * takeIf maps 0 to null so the elvis runs compareValues on the ids; other results are returned
     * unchanged.
     */
    override fun compare(a: SimpleJourneyRow, b: SimpleJourneyRow): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
