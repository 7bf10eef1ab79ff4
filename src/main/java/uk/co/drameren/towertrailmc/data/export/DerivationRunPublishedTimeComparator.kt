/*
 * Orders derivation runs by ascending publishedAtEpochMillis; if that field is nullable,
 * compareValues puts null values first.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity

private class DerivationRunPublishedTimeComparator : Comparator<DerivationRunEntity> {
    override fun compare(a: DerivationRunEntity, b: DerivationRunEntity): Int =
        compareValues(a.publishedAtEpochMillis, b.publishedAtEpochMillis)
}
