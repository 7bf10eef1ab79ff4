/*
 * Holds one journey record tied to a mileage report and to a source journey id and fingerprint,
 * with its time span as epoch milliseconds, endpoint names, a review state and assessment text.
 */
package uk.co.drameren.towertrailmc.domain.mileage

/**
 * Every field after activityRunId defaults to null, so callers may leave out GPS coordinates,
 * endpoint annotations and revisionOfSnapshotId.
 */
data class CopiedJourney(
    val copiedJourneyId: String,
    val mileageReportId: String,
    val sourceSmartJourneyId: String,
    val sourceFingerprint: String,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long,
    val startLocationName: String?,
    val finalLocationName: String?,
    val assessment: String,
    val assessmentReason: String,
    val reviewState: JourneyReviewState,
    val note: String?,
    val ignoreReason: String?,
    val activityRunId: String,
    val revisionOfSnapshotId: String? = null,
    val startGpsLatitude: Double? = null,
    val startGpsLongitude: Double? = null,
    val endGpsLatitude: Double? = null,
    val endGpsLongitude: Double? = null,
    val startAnnotation: EndpointDetails? = null,
    val endAnnotation: EndpointDetails? = null,
)
