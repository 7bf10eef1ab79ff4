/*
 * Orders simple journey rows by their report's accountingDate, ascending; if that date is
 * nullable, compareValues ranks null first.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository.SimpleJourneyRow

private class SimpleJourneyAccountingDateComparator : Comparator<SimpleJourneyRow> {
    override fun compare(a: SimpleJourneyRow, b: SimpleJourneyRow): Int =
        compareValues(a.report.accountingDate, b.report.accountingDate)
}
