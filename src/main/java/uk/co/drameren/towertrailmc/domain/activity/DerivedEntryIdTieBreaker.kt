/*
 * Wraps another TravelStopEntry comparator and returns its result unless it is zero, in which case
 * entries are ordered by derivedEntryId ascending.
 */
package uk.co.drameren.towertrailmc.domain.activity

class DerivedEntryIdTieBreaker(private val previous: Comparator<TravelStopEntry>) : Comparator<TravelStopEntry> {
    override fun compare(a: TravelStopEntry, b: TravelStopEntry): Int = previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.derivedEntryId, b.derivedEntryId)
}
