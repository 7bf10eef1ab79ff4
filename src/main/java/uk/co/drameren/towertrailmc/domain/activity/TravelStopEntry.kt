/*
 * Holds one derived travel or stop entry as an immutable value: its source event ids, start and
 * optional end times, status, endpoint evidence and derivation metadata.
 */
package uk.co.drameren.towertrailmc.domain.activity

/**
 * As a data class, equality covers every field, so two entries differing only in
 * derivedAtEpochMillis are unequal.
 */
data class TravelStopEntry(
    val derivedEntryId: String,
    val entryType: TravelStopType,
    val status: TravelStopStatus,
    val startEventId: String?,
    val endEventId: String?,
    val sourceEventIds: List<String>,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long?,
    val durationMillis: Long?,
    val diagnosticNote: String?,
    val startEvidence: EndpointEvidence,
    val endEvidence: EndpointEvidence,
    val derivationVersion: Int,
    val derivedAtEpochMillis: Long,
)
