/*
 * Converts activity-derivation domain objects to Room-style entity rows and back, and turns stored
 * travel and stop rows into transfer records. Enums are stored by name and read back with valueOf.
 * Lists are flattened into "|"-joined strings after each item passes through escaped. Location
 * matches are serialised by encodeMatch into newline-separated records. Travel/stop entries and
 * smart journeys take a caller-supplied runId, and membership links a journey to its entries in a
 * stable order.
 */
package uk.co.drameren.towertrailmc.data.activity

import java.security.MessageDigest
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationEvidence
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationMatch
import uk.co.drameren.towertrailmc.domain.activity.GpsTagType
import uk.co.drameren.towertrailmc.domain.activity.LocationEvidenceStatus
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.activity.SmartJourney
import uk.co.drameren.towertrailmc.domain.activity.TravelStopEntry

/**
 * Compares only these four fields, so two rows that differ only in eventId, callbackBatchId, or
 * receipt, delay or creation times still count as the same delivered transition.
 */
internal fun RawActivityTransitionEntity.hasSameDeliveredTransition(other: RawActivityTransitionEntity): Boolean =
    ingestionIdentity == other.ingestionIdentity &&
        activityType == other.activityType &&
        transitionType == other.transitionType &&
        eventElapsedRealtimeNanos == other.eventElapsedRealtimeNanos

internal fun RawActivityTransition.toEntity() = RawActivityTransitionEntity(
    eventId = eventId,
    ingestionIdentity = ingestionIdentity,
    callbackBatchId = callbackBatchId,
    activityType = activityType,
    transitionType = transitionType,
    eventElapsedRealtimeNanos = eventElapsedRealtimeNanos,
    eventTimeEpochMillis = eventTimeEpochMillis,
    receivedTimeEpochMillis = receivedTimeEpochMillis,
    deliveryDelayMillis = deliveryDelayMillis,
    createdAtEpochMillis = createdAtEpochMillis,
)

internal fun RawActivityTransitionEntity.toDomain() = RawActivityTransition(
    eventId = eventId,
    ingestionIdentity = ingestionIdentity,
    callbackBatchId = callbackBatchId,
    activityType = activityType,
    transitionType = transitionType,
    eventElapsedRealtimeNanos = eventElapsedRealtimeNanos,
    eventTimeEpochMillis = eventTimeEpochMillis,
    receivedTimeEpochMillis = receivedTimeEpochMillis,
    deliveryDelayMillis = deliveryDelayMillis,
    createdAtEpochMillis = createdAtEpochMillis,
)

internal fun ActivityLocationEvidence.toEntity() = ActivityLocationEvidenceEntity(
    evidenceId = evidenceId,
    eventId = eventId,
    tagType = tagType.name,
    status = status.name,
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracyMeters,
    fixTimeEpochMillis = fixTimeEpochMillis,
    capturedTimeEpochMillis = capturedTimeEpochMillis,
    attemptedAtEpochMillis = attemptedAtEpochMillis,
)

/**
 * valueOf throws IllegalArgumentException when the stored string matches no constant, so a single
 * bad row fails the whole mapping rather than yielding a default.
 */
internal fun ActivityLocationEvidenceEntity.toDomain() = ActivityLocationEvidence(
    evidenceId = evidenceId,
    eventId = eventId,
    tagType = GpsTagType.valueOf(tagType),
    status = LocationEvidenceStatus.valueOf(status),
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracyMeters,
    fixTimeEpochMillis = fixTimeEpochMillis,
    capturedTimeEpochMillis = capturedTimeEpochMillis,
    attemptedAtEpochMillis = attemptedAtEpochMillis,
)

/**
 * Flattens the start and end evidence into prefixed columns. sourceEventIds are escaped and then
 * joined, so ["a|b", "c"] becomes "a\|b|c". The primary location key is null when there is no
 * match or no primary, and the provenance string is empty when there is no match.
 */
internal fun TravelStopEntry.toEntity(runId: String) = TravelStopEntryEntity(
    runId = runId,
    derivedEntryId = derivedEntryId,
    entryType = entryType.name,
    status = status.name,
    startEventId = startEventId,
    endEventId = endEventId,
    sourceEventIds = sourceEventIds.joinToString("|", transform = ::escaped),
    startTimeEpochMillis = startTimeEpochMillis,
    endTimeEpochMillis = endTimeEpochMillis,
    durationMillis = durationMillis,
    diagnosticNote = diagnosticNote,
    startGpsLatitude = startEvidence.latitude,
    startGpsLongitude = startEvidence.longitude,
    startGpsAccuracyMeters = startEvidence.accuracyMeters,
    startGpsFixTimeEpochMillis = startEvidence.fixTimeEpochMillis,
    startGpsCapturedTimeEpochMillis = startEvidence.capturedTimeEpochMillis,
    startGpsQuality = startEvidence.quality.name,
    startPrimaryLocationKey = startEvidence.locationMatch?.primary?.location?.stableKey,
    startLocationProvenance = encodeMatch(startEvidence.locationMatch),
    endGpsLatitude = endEvidence.latitude,
    endGpsLongitude = endEvidence.longitude,
    endGpsAccuracyMeters = endEvidence.accuracyMeters,
    endGpsFixTimeEpochMillis = endEvidence.fixTimeEpochMillis,
    endGpsCapturedTimeEpochMillis = endEvidence.capturedTimeEpochMillis,
    endGpsQuality = endEvidence.quality.name,
    endPrimaryLocationKey = endEvidence.locationMatch?.primary?.location?.stableKey,
    endLocationProvenance = encodeMatch(endEvidence.locationMatch),
    derivationVersion = derivationVersion,
    derivedAtEpochMillis = derivedAtEpochMillis,
)

/**
 * Arguments are positional, with the caller's sequenceIndex third. Their order must match
 * ActivityMemberTransfer's constructor, because many neighbouring parameters share a type, and a
 * reorder on either side would compile but misplace values.
 */
internal fun TravelStopEntryEntity.toTransfer(sequenceIndex: Int) = ActivityMemberTransfer(
    derivedEntryId, entryType, sequenceIndex, status, startEventId, endEventId, sourceEventIds,
    startTimeEpochMillis, endTimeEpochMillis, diagnosticNote, startGpsLatitude, startGpsLongitude,
    startGpsAccuracyMeters, startGpsFixTimeEpochMillis, startGpsCapturedTimeEpochMillis, startGpsQuality,
    startPrimaryLocationKey, startLocationProvenance, endGpsLatitude, endGpsLongitude, endGpsAccuracyMeters,
    endGpsFixTimeEpochMillis, endGpsCapturedTimeEpochMillis, endGpsQuality, endPrimaryLocationKey,
    endLocationProvenance, derivationVersion,
)

/**
 * The reporting date is stored through its toString form. Five id and hash lists are escaped and
 * "|"-joined. matchedEvidenceClasses is joined by enum name without escaping, since constant names
 * contain no "|".
 */
internal fun SmartJourney.toEntity(runId: String) = SmartJourneyEntity(
    runId = runId,
    smartJourneyId = smartJourneyId,
    sourceFingerprint = sourceFingerprint,
    activityReportingDate = activityReportingDate.toString(),
    startTimeEpochMillis = startTimeEpochMillis,
    endTimeEpochMillis = endTimeEpochMillis,
    sourceTravelIds = sourceTravelIds.joinToString("|", transform = ::escaped),
    sourceStopIds = sourceStopIds.joinToString("|", transform = ::escaped),
    sourceRawEventIds = sourceRawEventIds.joinToString("|", transform = ::escaped),
    legCount = legCount,
    intermediateStopCount = intermediateStopCount,
    startLocationKey = startLocationKey,
    startLocationState = startLocationState.name,
    startLocationName = startLocationName,
    finalLocationKey = finalLocationKey,
    finalLocationState = finalLocationState.name,
    finalLocationName = finalLocationName,
    intermediateLocationEvidence = intermediateLocationEvidence,
    workLocationPoints = workLocationPoints,
    workTimePoints = workTimePoints,
    personalPoints = personalPoints,
    assessment = assessment.name,
    assessmentRuleId = assessmentRuleId,
    assessmentReason = assessmentReason,
    timingContext = timingContext.name,
    outOfHoursEvidenceLabel = outOfHoursEvidenceLabel,
    gateEvidence = gateEvidence,
    gateEvidenceQuality = gateEvidenceQuality,
    independentWorkAnchor = independentWorkAnchor,
    rulesetId = rulesetId,
    rulesetVersion = rulesetVersion,
    configSnapshotHash = configSnapshotHash,
    locationPackageIds = locationPackageIds.joinToString("|", transform = ::escaped),
    locationPackageHashes = locationPackageHashes.joinToString("|", transform = ::escaped),
    matchedLocationTypes = matchedLocationTypes.joinToString("|", transform = ::escaped),
    matchedEvidenceClasses = matchedEvidenceClasses.joinToString("|") { it.name },
    derivedAtEpochMillis = derivedAtEpochMillis,
)

// Members are ordered by start time, travel before stop on ties, then by entry id.
internal fun SmartJourney.membership(runId: String, entriesById: Map<String, TravelStopEntry>): List<SmartJourneyMembershipEntity> {
    // Taking the union as a set means an id listed as both travel and stop produces one membership
    // row, not two.
    val entryIds = (sourceTravelIds + sourceStopIds).toSet()
    // getValue throws NoSuchElementException if entriesById lacks any source id. Example: stop s0
    // at 900, stop s1 at 1000 and travel t1 at 1000 get sequence indexes 0 for s0, 1 for t1 and 2
    // for s1. The travel check compares the enum's name string.
    return entryIds.map(entriesById::getValue)
        .sortedWith(compareBy<TravelStopEntry> { it.startTimeEpochMillis }.thenBy { if (it.entryType.name == "TRAVEL") 0 else 1 }.thenBy { it.derivedEntryId })
        .mapIndexed { index, entry ->
            SmartJourneyMembershipEntity(
                runId = runId,
                smartJourneyId = smartJourneyId,
                derivedEntryId = entry.derivedEntryId,
                entryType = entry.entryType.name,
                sequenceIndex = index,
            )
        }
}

// One line per tied candidate, each a "|"-separated record of escaped fields.
internal fun encodeMatch(match: ActivityLocationMatch?): String = match?.tiedCandidates?.joinToString("\n") { candidate ->
    encode(
        candidate.location.stableKey,
        candidate.location.packageId ?: "",
        candidate.location.packageVersion ?: "",
        candidate.location.rowsSha256 ?: "",
        candidate.location.rawLocationType ?: "",
        candidate.location.evidenceClass.name,
        candidate.location.sourceFlag ?: "",
        candidate.location.role,
        candidate.appliedGateRadiusMeters.toString(),
        candidate.distanceMeters.toString(),
    )
}.orEmpty()

/**
 * Escapes each value before joining, so a "|" inside a value cannot create an extra field:
 * encode("a|b", "c") gives "a\|b|c". encodeMatch relies on this for its per-candidate records.
 */
internal fun encode(vararg values: String): String = values.joinToString("|", transform = ::escaped)

// Escapes the backslash first so the "|" and newline escapes stay unambiguous.
internal fun escaped(value: String): String = value.replace("\\", "\\\\").replace("|", "\\|").replace("\n", "\\n")

/**
 * Hashes the string's UTF-8 bytes. Each byte is formatted as two lowercase hex digits, with
 * negative bytes formatted unsigned, so the result is always 64 characters long.
 */
internal fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray()).joinToString("") { "%02x".format(it) }
