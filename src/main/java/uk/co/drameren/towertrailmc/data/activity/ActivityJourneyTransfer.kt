/*
 * Holds one journey record as an immutable value with no logic: identifiers, time span, start and
 * final locations, point tallies, assessment outcome and evidence, plus its ActivityMemberTransfer
 * members.
 */
package uk.co.drameren.towertrailmc.data.activity

/**
 * As a data class, equals, hashCode and copy use every field, members included; source and package
 * id fields are single strings, and only location keys, names, the out-of-hours label and gate
 * evidence may be null.
 */
data class ActivityJourneyTransfer(
    val smartJourneyId: String,
    val sourceFingerprint: String,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long,
    val sourceTravelIds: String,
    val sourceStopIds: String,
    val sourceRawEventIds: String,
    val legCount: Int,
    val intermediateStopCount: Int,
    val startLocationKey: String?,
    val startLocationState: String,
    val startLocationName: String?,
    val finalLocationKey: String?,
    val finalLocationState: String,
    val finalLocationName: String?,
    val intermediateLocationEvidence: String,
    val workLocationPoints: Int,
    val workTimePoints: Int,
    val personalPoints: Int,
    val assessment: String,
    val assessmentRuleId: String,
    val assessmentReason: String,
    val timingContext: String,
    val outOfHoursEvidenceLabel: String?,
    val gateEvidence: String?,
    val gateEvidenceQuality: String?,
    val independentWorkAnchor: Boolean,
    val locationPackageIds: String,
    val locationPackageHashes: String,
    val matchedLocationTypes: String,
    val matchedEvidenceClasses: String,
    val members: List<ActivityMemberTransfer>,
)
