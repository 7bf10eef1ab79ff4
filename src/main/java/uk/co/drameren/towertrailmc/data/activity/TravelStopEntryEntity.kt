/*
 * Holds one derived entry for a run as a flat, immutable record; it has no behaviour beyond the
 * equality, hashing, copy and toString that a Kotlin data class generates.
 */
package uk.co.drameren.towertrailmc.data.activity

/**
 * Each start location field has a matching end field. The start time is required, but the end
 * time, duration and end fix values may be null. The quality and provenance strings are non-null
 * on both sides. Equality compares every field, so two derivations that differ only in
 * derivedAtEpochMillis are not equal.
 */
data class TravelStopEntryEntity(
    val runId: String,
    val derivedEntryId: String,
    val entryType: String,
    val status: String,
    val startEventId: String?,
    val endEventId: String?,
    val sourceEventIds: String,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long?,
    val durationMillis: Long?,
    val diagnosticNote: String?,
    val startGpsLatitude: Double?,
    val startGpsLongitude: Double?,
    val startGpsAccuracyMeters: Float?,
    val startGpsFixTimeEpochMillis: Long?,
    val startGpsCapturedTimeEpochMillis: Long?,
    val startGpsQuality: String,
    val startPrimaryLocationKey: String?,
    val startLocationProvenance: String,
    val endGpsLatitude: Double?,
    val endGpsLongitude: Double?,
    val endGpsAccuracyMeters: Float?,
    val endGpsFixTimeEpochMillis: Long?,
    val endGpsCapturedTimeEpochMillis: Long?,
    val endGpsQuality: String,
    val endPrimaryLocationKey: String?,
    val endLocationProvenance: String,
    val derivationVersion: Int,
    val derivedAtEpochMillis: Long
)
