/*
 * Holds one journey as an immutable value: its time span in epoch milliseconds, the source ids it
 * draws on, its start and final locations, point tallies, and a JourneyAssessment with rule id and
 * reason, plus the ruleset and configuration details it was assessed under.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.time.LocalDate

/**
 * As a data class it compares by every field, derivedAtEpochMillis included, and is changed only
 * through copy. Nothing here checks that startTimeEpochMillis precedes endTimeEpochMillis or that
 * legCount matches any list's size.
 */
data class SmartJourney(
    val smartJourneyId: String,
    val sourceFingerprint: String,
    val activityReportingDate: LocalDate,
    val startTimeEpochMillis: Long,
    val endTimeEpochMillis: Long,
    val sourceTravelIds: List<String>,
    val sourceStopIds: List<String>,
    val sourceRawEventIds: List<String>,
    val legCount: Int,
    val intermediateStopCount: Int,
    val startLocationKey: String?,
    val startLocationState: LocationState,
    val startLocationName: String?,
    val finalLocationKey: String?,
    val finalLocationState: LocationState,
    val finalLocationName: String?,
    val intermediateLocationEvidence: String,
    val workLocationPoints: Int,
    val workTimePoints: Int,
    val personalPoints: Int,
    val assessment: JourneyAssessment,
    val assessmentRuleId: String,
    val assessmentReason: String,
    val timingContext: JourneyTimingContext,
    val outOfHoursEvidenceLabel: String?,
    val gateEvidence: String?,
    val gateEvidenceQuality: String?,
    val independentWorkAnchor: Boolean,
    val rulesetId: String,
    val rulesetVersion: Int,
    val configSnapshotHash: String,
    val locationPackageIds: List<String>,
    val locationPackageHashes: List<String>,
    val matchedLocationTypes: List<String>,
    val matchedEvidenceClasses: List<ActivityEvidenceClass>,
    val derivedAtEpochMillis: Long
)
