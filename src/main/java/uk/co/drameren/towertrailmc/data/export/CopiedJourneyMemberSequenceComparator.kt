/*
 * Orders copied-journey members by ascending sequenceIndex only; members with equal indexes
 * compare as 0.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity

private class CopiedJourneyMemberSequenceComparator : Comparator<CopiedJourneyMemberEntity> {
    /**
     * No tie-breaker here, so equal indexes keep whatever order the sort leaves them in.
     */
    override fun compare(a: CopiedJourneyMemberEntity, b: CopiedJourneyMemberEntity): Int =
        compareValues(a.sequenceIndex, b.sequenceIndex)
}
