/*
 * Orders manual journeys by start time, ascending, with journeys that have no start time placed
 * last.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity

private class ManualJourneyStartTimeComparator : Comparator<ManualJourneyEntity> {
    /**
     * A null time counts as Long.MAX_VALUE, so null versus 1000 puts 1000 first, while two nulls
     * tie.
     */
    override fun compare(a: ManualJourneyEntity, b: ManualJourneyEntity): Int =
        compareValues(a.startTimeEpochMillis ?: Long.MAX_VALUE, b.startTimeEpochMillis ?: Long.MAX_VALUE)
}
