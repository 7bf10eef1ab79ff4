/*
 * Wraps another simple-journey comparator and breaks its ties by sortTime. Nesting gives longer
 * chains, e.g.
 * SimpleJourneyIdTieBreaker(SimpleJourneySortTimeTieBreaker(SimpleJourneyAccountingDateComparator()))
 * orders by accounting date, then sort time, then id.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository.SimpleJourneyRow

private class SimpleJourneySortTimeTieBreaker(
    private val previous: Comparator<SimpleJourneyRow>,
) : Comparator<SimpleJourneyRow> {
    override fun compare(a: SimpleJourneyRow, b: SimpleJourneyRow): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.sortTime, b.sortTime)
}
