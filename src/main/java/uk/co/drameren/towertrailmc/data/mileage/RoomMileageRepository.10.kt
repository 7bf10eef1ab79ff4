package uk.co.drameren.towertrailmc.data.mileage

import java.time.LocalDate
import uk.co.drameren.towertrailmc.data.activity.ActivityGenerationTransfer
import uk.co.drameren.towertrailmc.data.activity.ActivityJourneyTransfer
import uk.co.drameren.towertrailmc.data.activity.ActivityMemberTransfer
import uk.co.drameren.towertrailmc.domain.mileage.ActivityComparisonStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityCopyStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

private fun VehicleEntity.toDomain() = Vehicle(
    vehicleId = vehicleId,
    registration = registration,
    nickname = nickname,
    make = make,
    model = model,
    fuelType = fuelType,
    oilType = oilType,
    bluetoothName = bluetoothName,
    createdAtEpochMillis = createdAtEpochMillis,
    updatedAtEpochMillis = updatedAtEpochMillis,
    isActive = isActive
)

/**
 * Arguments are positional, so their order must match the OdometerReading constructor.
 * LocalDate.parse throws if the stored date is not ISO yyyy-MM-dd. ReadingKind.valueOf throws on a
 * kind name that no longer exists.
 */
private fun OdometerReadingEntity.toDomain() = OdometerReading(
    readingId,
    vehicleId,
    LocalDate.parse(accountingDate),
    odometerMiles,
    ReadingKind.valueOf(readingKind),
    recordedAtEpochMillis,
    updatedAtEpochMillis,
    note
)

/**
 * toString gives the ISO form and name gives the enum constant, which the reverse mapping reads
 * back. Renaming a ReadingKind constant leaves existing rows unreadable.
 */
fun OdometerReading.toEntity() = OdometerReadingEntity(
    readingId,
    vehicleId,
    accountingDate.toString(),
    odometerMiles,
    kind.name,
    recordedAtEpochMillis,
    updatedAtEpochMillis,
    note
)

/**
 * Arguments are positional, so their order must match MileageReport. An accountingDate that is not
 * ISO-8601 makes LocalDate.parse throw.
 */
private fun MileageReportEntity.toDomain() = MileageReport(
    mileageReportId,
    vehicleId,
    LocalDate.parse(accountingDate),
    previousReadingId,
    closingReadingId,
    createdAtEpochMillis,
    updatedAtEpochMillis,
    journeyReviewedAtEpochMillis,
    note
)

/**
 * Both status columns go through valueOf, so an unknown stored name throws instead of falling back
 * to a default.
 */
private fun MileageActivityStateEntity.toDomain() = MileageActivityState(
    mileageReportId,
    ActivityCopyStatus.valueOf(copyStatus),
    statusMessage,
    activityRunId,
    activityPublishedAtEpochMillis,
    candidateSetFingerprint,
    candidateCount,
    attemptCount,
    lastAttemptAtEpochMillis,
    reviewedAtEpochMillis,
    ActivityComparisonStatus.valueOf(comparisonStatus),
    comparisonMessage,
    comparisonCheckedAtEpochMillis,
    hasNewActivity,
    hasRevisedActivity,
    unresolvedEvidenceCount,
    latestCheckpointId
)

/**
 * With the default empty member list, all four GPS endpoint values come out null.
 */
private fun CopiedJourneyEntity.toDomain(
    members: List<CopiedJourneyMemberEntity> = emptyList()
) = run {
    // GPS endpoints come from the first and last travel legs in sequence order
    val travelMembers = members
        .filter { it.entryType == "TRAVEL" }
        .sortedBy { it.sequenceIndex }
    // The entry type match is exact and case-sensitive. Entries of other types never supply
    // coordinates.
    val firstTravel = travelMembers.firstOrNull()
    // With a single travel leg, first and last are the same row, so start and end GPS both come
    // from it.
    val lastTravel = travelMembers.lastOrNull()
    CopiedJourney(
        copiedJourneyId,
        mileageReportId,
        sourceSmartJourneyId,
        sourceFingerprint,
        startTimeEpochMillis,
        endTimeEpochMillis,
        startLocationName,
        finalLocationName,
        assessment,
        assessmentReason,
        JourneyReviewState.valueOf(reviewState),
        note,
        ignoreReason,
        activityRunId,
        revisionOfSnapshotId,
        firstTravel?.startGpsLatitude,
        firstTravel?.startGpsLongitude,
        lastTravel?.endGpsLatitude,
        lastTravel?.endGpsLongitude,
        startAnnotation,
        endAnnotation
    )
}

/**
 * reviewState must hold a JourneyReviewState constant name, or valueOf throws.
 */
private fun ManualJourneyEntity.toDomain() = ManualJourney(
    manualJourneyId,
    mileageReportId,
    startTimeEpochMillis,
    endTimeEpochMillis,
    startLocationText,
    endLocationText,
    purpose,
    note,
    JourneyReviewState.valueOf(reviewState),
    ignoreReason,
    startDetails,
    endDetails
)

/**
 * The overlapping IDs keep the order of the overlaps list passed in.
 */
private fun ActivityReviewCandidateEntity.toDomain(
    overlaps: List<ActivityReviewCandidateOverlapEntity>
) = ActivityReviewCandidate(
    reviewCandidateId = reviewCandidateId,
    mileageReportId = mileageReportId,
    sourceSmartJourneyId = sourceSmartJourneyId,
    sourceFingerprint = sourceFingerprint,
    kind = ActivityReviewCandidateKind.valueOf(kind),
    decision = ActivityReviewDecision.valueOf(decision),
    changeReason = changeReason,
    detectedAtEpochMillis = detectedAtEpochMillis,
    decidedAtEpochMillis = decidedAtEpochMillis,
    isCurrent = isCurrent,
    startTimeEpochMillis = startTimeEpochMillis,
    endTimeEpochMillis = endTimeEpochMillis,
    startLocationName = startLocationName,
    finalLocationName = finalLocationName,
    assessment = assessment,
    assessmentReason = assessmentReason,
    overlappingCopiedJourneyIds = overlaps.map { it.historicalCopiedJourneyId }
)

private fun ActivityReviewCheckpointEntity.toDomain() = ActivityReviewCheckpoint(
    checkpointId = checkpointId,
    mileageReportId = mileageReportId,
    checkedAtEpochMillis = checkedAtEpochMillis,
    candidateSetFingerprint = candidateSetFingerprint,
    activityGenerationId = activityGenerationId,
    result = result,
    successful = successful,
    unresolvedEvidence = unresolvedEvidence
)

private fun SnapshotRevisionLinkEntity.toDomain() = SnapshotRevisionLink(
    revisedSnapshotId = revisedSnapshotId,
    historicalSnapshotId = historicalSnapshotId
)

/**
 * Every new copy starts as INCLUDED, with no ignore reason and no linked history event. Run,
 * ruleset and snapshot provenance come from the generation, not the journey. A null
 * revisionOfSnapshotId marks a copy that revises no earlier snapshot.
 */
fun ActivityJourneyTransfer.toCopiedEntity(
    copiedJourneyId: String,
    mileageReportId: String,
    batchId: String,
    copiedAt: Long,
    generation: ActivityGenerationTransfer,
    revisionOfSnapshotId: String? = null
) = CopiedJourneyEntity(
    copiedJourneyId = copiedJourneyId,
    mileageReportId = mileageReportId,
    sourceSmartJourneyId = smartJourneyId,
    sourceFingerprint = sourceFingerprint,
    copyBatchId = batchId,
    copiedAtEpochMillis = copiedAt,
    reviewState = "INCLUDED",
    linkedHistoryEventId = null,
    ignoreReason = null,
    startTimeEpochMillis = startTimeEpochMillis,
    endTimeEpochMillis = endTimeEpochMillis,
    sourceTravelIds = sourceTravelIds,
    sourceStopIds = sourceStopIds,
    sourceRawEventIds = sourceRawEventIds,
    legCount = legCount,
    intermediateStopCount = intermediateStopCount,
    startLocationKey = startLocationKey,
    startLocationState = startLocationState,
    startLocationName = startLocationName,
    finalLocationKey = finalLocationKey,
    finalLocationState = finalLocationState,
    finalLocationName = finalLocationName,
    intermediateLocationEvidenceSummary = intermediateLocationEvidence,
    workLocationPoints = workLocationPoints,
    workTimePoints = workTimePoints,
    personalPoints = personalPoints,
    assessment = assessment,
    assessmentRuleId = assessmentRuleId,
    assessmentReason = assessmentReason,
    assessmentTimingContext = timingContext,
    outOfHoursEvidenceLabel = outOfHoursEvidenceLabel,
    gateEvidence = gateEvidence,
    gateEvidenceQuality = gateEvidenceQuality,
    independentWorkAnchor = independentWorkAnchor,
    activityRunId = generation.runId,
    activityDerivedAtEpochMillis = generation.derivedAtEpochMillis,
    activityPublishedAtEpochMillis = generation.publishedAtEpochMillis,
    scopeKind = generation.scopeKind,
    scopeStartEpochMillis = generation.scopeStartEpochMillis,
    scopeEndExclusiveEpochMillis = generation.scopeEndExclusiveEpochMillis,
    rulesetId = generation.rulesetId,
    rulesetVersion = generation.rulesetVersion,
    configSnapshotHash = generation.configSnapshotHash,
    inputFingerprint = generation.inputFingerprint,
    matchingSnapshotFingerprint = generation.matchingSnapshotFingerprint,
    resolverSnapshotFingerprint = generation.activePackageSnapshot,
    personalDatasetSnapshotFingerprint = generation.personalDatasetSnapshot,
    locationPackageIds = locationPackageIds,
    locationPackageHashes = locationPackageHashes,
    matchedLocationTypes = matchedLocationTypes,
    matchedEvidenceClasses = matchedEvidenceClasses,
    revisionOfSnapshotId = revisionOfSnapshotId
)

/**
 * Member fields are copied one to one. Start and end event IDs are stored under their
 * source-prefixed column names.
 */
fun ActivityMemberTransfer.toCopiedEntity(
    copiedJourneyId: String
) = CopiedJourneyMemberEntity(
    copiedJourneyId = copiedJourneyId,
    derivedEntryId = derivedEntryId,
    entryType = entryType,
    sequenceIndex = sequenceIndex,
    status = status,
    sourceStartEventId = startEventId,
    sourceEndEventId = endEventId,
    sourceEventIds = sourceEventIds,
    startTimeEpochMillis = startTimeEpochMillis,
    endTimeEpochMillis = endTimeEpochMillis,
    diagnosticNote = diagnosticNote,
    startGpsLatitude = startGpsLatitude,
    startGpsLongitude = startGpsLongitude,
    startGpsAccuracyMeters = startGpsAccuracyMeters,
    startGpsFixTimeEpochMillis = startGpsFixTimeEpochMillis,
    startGpsCapturedTimeEpochMillis = startGpsCapturedTimeEpochMillis,
    startGpsQuality = startGpsQuality,
    startPrimaryLocationKey = startPrimaryLocationKey,
    startLocationProvenance = startLocationProvenance,
    endGpsLatitude = endGpsLatitude,
    endGpsLongitude = endGpsLongitude,
    endGpsAccuracyMeters = endGpsAccuracyMeters,
    endGpsFixTimeEpochMillis = endGpsFixTimeEpochMillis,
    endGpsCapturedTimeEpochMillis = endGpsCapturedTimeEpochMillis,
    endGpsQuality = endGpsQuality,
    endPrimaryLocationKey = endPrimaryLocationKey,
    endLocationProvenance = endLocationProvenance,
    derivationVersion = derivationVersion
)
