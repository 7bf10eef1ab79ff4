package uk.co.drameren.towertrailmc.data.mileage

/**
 * An immutable member of a copied journey.
 */
data class CopiedJourneyMemberEntity(
    val copiedJourneyId: String,
    val derivedEntryId: String,
    val entryType: String,
    val sequenceIndex: Int,
    val status: String,
    val startEventId: String?,
    val endEventId: String?,

    val sourceEventIds: String,

    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long?,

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
)
