/*
 * Orders TravelStopEntry values by startTimeEpochMillis ascending, the same rule
 * CompileStartTimeComparator applies.
 */
package uk.co.drameren.towertrailmc.domain.activity

class ResultStartTimeComparator : Comparator<TravelStopEntry> {
    override fun compare(a: TravelStopEntry, b: TravelStopEntry): Int = compareValues(a.startTimeEpochMillis, b.startTimeEpochMillis)
}
