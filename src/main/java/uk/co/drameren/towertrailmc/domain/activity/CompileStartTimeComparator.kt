/*
 * Orders TravelStopEntry values by startTimeEpochMillis, earliest first, for use wherever a
 * Comparator is expected.
 */
package uk.co.drameren.towertrailmc.domain.activity

class CompileStartTimeComparator : Comparator<TravelStopEntry> {
    override fun compare(a: TravelStopEntry, b: TravelStopEntry): Int = compareValues(a.startTimeEpochMillis, b.startTimeEpochMillis)
}
