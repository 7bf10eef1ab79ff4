/*
 * Orders copied journeys by ascending startTimeEpochMillis only; equal times return 0 unless
 * wrapped in a tie-breaker such as CopiedJourneyIdTieBreaker.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity

private class CopiedJourneyStartTimeComparator : Comparator<CopiedJourneyEntity> {
    override fun compare(a: CopiedJourneyEntity, b: CopiedJourneyEntity): Int =
        compareValues(a.startTimeEpochMillis, b.startTimeEpochMillis)
}
