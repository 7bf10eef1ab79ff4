/*
 * Links a nullable stop entry to its parent journey and sequence position.
 */
package uk.co.drameren.towertrailmc.data.activity

data class PublishedJourneyMember(
    val entry: TravelStopEntryEntity?,
    val parentJourneyId: String,
    val memberEntryId: String,
    val sequenceIndex: Int,
)
