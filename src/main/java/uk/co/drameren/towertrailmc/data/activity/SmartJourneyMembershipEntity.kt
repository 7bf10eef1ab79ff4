/*
 * Places a derived entry, with its type and sequence index, in a smart journey for one run.
 */
package uk.co.drameren.towertrailmc.data.activity

data class SmartJourneyMembershipEntity(
    val runId: String,
    val smartJourneyId: String,
    val derivedEntryId: String,
    val entryType: String,
    val sequenceIndex: Int,
)
