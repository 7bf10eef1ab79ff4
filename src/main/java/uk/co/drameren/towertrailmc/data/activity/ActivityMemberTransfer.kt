/*
 * Holds one derived activity entry as a flat record of its identity, timing, source events and
 * start and end location fixes, with equality, hashing and copy generated from all these fields.
 */
package uk.co.drameren.towertrailmc.data.activity

/**
 * Status, quality, provenance and source event ids are plain strings, so no allowed values or
 * format are enforced here; end time and end location fields may be null.
 */
data class ActivityMemberTransfer(
    val derivedEntryId: String, val entryType: String, val sequenceIndex: Int, val status: String,
    val startEventId: String?, val endEventId: String?, val sourceEventIds: String,
    val startTimeEpochMillis: Long, val endTimeEpochMillis: Long?, val diagnosticNote: String?,
    val startGpsLatitude: Double?, val startGpsLongitude: Double?,
    val startGpsAccuracyMeters: Float?, val startGpsFixTimeEpochMillis: Long?,
    val startGpsCapturedTimeEpochMillis: Long?, val startGpsQuality: String,
    val startPrimaryLocationKey: String?, val startLocationProvenance: String,
    val endGpsLatitude: Double?, val endGpsLongitude: Double?,
    val endGpsAccuracyMeters: Float?, val endGpsFixTimeEpochMillis: Long?,
    val endGpsCapturedTimeEpochMillis: Long?, val endGpsQuality: String,
    val endPrimaryLocationKey: String?, val endLocationProvenance: String,
    val derivationVersion: Int
)
