/*
 * Stores activity-recognition transitions and location evidence, derives travel stops and smart
 * journeys from them, and publishes the results as recorded derivation runs. The two append
 * methods validate input, then insert idempotently, resolving clashes on identity by comparing
 * with the stored row. deriveAndPublish is the single path for deriving: it snapshots the matching
 * input and all evidence, records a RUNNING run, runs the engine, publishes the chosen scope in
 * one transaction, and then re-checks the snapshot to flag runs that went stale.
 * candidatesForMileageWindow reuses a published run when one applies and otherwise derives one
 * first. reconcileStaleness and markDerivedStale flag completed runs when inputs change later.
 */
package uk.co.drameren.towertrailmc.data.activity

import android.database.sqlite.SQLiteConstraintException
import androidx.room.withTransaction
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import uk.co.drameren.towertrailmc.domain.activity.ActivityDerivationEngine
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationEvidence
import uk.co.drameren.towertrailmc.domain.activity.ActivityMatchingSnapshot
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.activity.ActivityRules
import uk.co.drameren.towertrailmc.domain.activity.LocationEvidenceStatus
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.domain.activity.TravelStopEntry

/**
 * The time source and id generator are injectable, so run ids and the started, derived and
 * completed timestamps can be fixed; the rules default to ActivityRules.loadActive() when none are
 * passed.
 */
class ActivityDerivationRepository(
    private val database: ActivityDatabase,
    private val matchingSnapshotProvider: suspend () -> ActivityMatchingSnapshot,
    private val rules: ActivityRules = ActivityRules.loadActive(),
    private val nowEpochMillis: () -> Long = { java.lang.System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
) : ActivityCandidateSource {

    private val dao = database.derivationDao()
    // Held for the whole of deriveAndPublish, so derivations started through this instance run one
    // at a time and never interleave their run rows or publications.
    private val publicationMutex = Mutex()

    // These observers pass the DAO flows straight through, with no mapping or filtering here.
    fun observeStaleness(): Flow<Boolean> = dao.observeStaleness()
    fun observeCurrentSmartJourneys(): Flow<List<SmartJourneyEntity>> =
        dao.observeCurrentSmartJourneys()
    fun observeRawTransitions(): Flow<List<RawActivityTransitionEntity>> = dao.observeRawTransitions()
    fun observeCurrentTravelStops(): Flow<List<TravelStopEntryEntity>> = dao.observeCurrentTravelStops()
    fun observeMembership(): Flow<List<SmartJourneyMembershipEntity>> = dao.observeMembership()

    // Results are Invalid, AlreadyPresent, Conflict or Inserted; a redelivered transition that
    // matches the stored row by ingestion identity is reported as AlreadyPresent rather than
    // inserted twice.
    suspend fun insertRawTransition(value: RawActivityTransition): RawTransitionWriteResult {
        // Validation runs before any database access, so rejected input never triggers a lookup or
        // insert.
        validateRaw(value)?.let { return RawTransitionWriteResult.Invalid(it) }
        val entity = value.toEntity()
        val existing = dao.rawTransitionByIngestionIdentity(value.ingestionIdentity)
        // A stored row with the same ingestion identity is compared with the new entity through
        // hasSameDeliveredTransition; on a match the stored row's event id is returned, which may
        // differ from value.eventId.
        if (existing != null) return if (existing.hasSameDeliveredTransition(entity)) {
            RawTransitionWriteResult.AlreadyPresent(existing.eventId)
        } else {
            RawTransitionWriteResult.Conflict(
                "Ingestion identity already belongs to different raw evidence.",
            )
        }
        // The insert can still hit a constraint when another writer stores the same identity
        // between the lookup and this insert, so the row is read again to classify the clash.
        return try {
            dao.insertRawTransition(entity)
            RawTransitionWriteResult.Inserted(value.eventId)
        } catch (_: SQLiteConstraintException) {
            // If nothing is found under the ingestion identity, the constraint came from another
            // column and the result is a Conflict.
            val concurrent = dao.rawTransitionByIngestionIdentity(value.ingestionIdentity)
            if (concurrent?.hasSameDeliveredTransition(entity) == true) {
                RawTransitionWriteResult.AlreadyPresent(concurrent.eventId)
            } else {
                RawTransitionWriteResult.Conflict(
                    "Raw transition identity conflicts with stored evidence.",
                )
            }
        }
    }

    // Uses the same lookup, insert and re-read pattern as insertRawTransition, keyed on
    // evidenceId.
    suspend fun appendLocationEvidence(value: ActivityLocationEvidence): LocationEvidenceWriteResult {
        validateEvidence(value)?.let { return LocationEvidenceWriteResult.Invalid(it) }
        val entity = value.toEntity()
        val existing = dao.locationEvidenceById(value.evidenceId)
        // Here the stored row must equal the new entity under ==; any difference in a field gives
        // a Conflict.
        if (existing != null) return if (existing == entity) {
            LocationEvidenceWriteResult.AlreadyPresent(value.evidenceId)
        } else {
            LocationEvidenceWriteResult.Conflict("Evidence ID already belongs to different evidence.")
        }
        return try {
            dao.insertLocationEvidence(entity)
            LocationEvidenceWriteResult.Inserted(value.evidenceId)
        } catch (_: SQLiteConstraintException) {
            // A null re-read never equals the entity, so a constraint failure with no stored row
            // under this id is reported as a Conflict.
            val concurrent = dao.locationEvidenceById(value.evidenceId)
            if (concurrent == entity) {
                LocationEvidenceWriteResult.AlreadyPresent(value.evidenceId)
            } else {
                LocationEvidenceWriteResult.Conflict("Location evidence conflicts with stored evidence.")
            }
        }
    }

    /** Derives and publishes the complete raw-evidence history. */
    suspend fun fullRebuild(): ActivityRebuildResult = deriveAndPublish(DerivationScope.FullHistory)

    /**
     * Derives from the complete evidence history, then publishes only the journeys starting
     * inside the window together with their member entries.
     */
    suspend fun deriveMileageWindow(
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long,
    ): ActivityRebuildResult {
        // The window is half-open and must not be empty; equal bounds, for example 1000 and 1000,
        // throw IllegalArgumentException.
        require(startEpochMillis < endExclusiveEpochMillis)
        return deriveAndPublish(
            DerivationScope.MileageWindow(startEpochMillis, endExclusiveEpochMillis),
        )
    }

    override suspend fun candidatesForMileageWindow(
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long,
        forceWindowDerivation: Boolean,
    ): ActivityCandidateResult {
        // When forceWindowDerivation is true the lookup is skipped and a new derivation always
        // runs before reading.
        val current = if (forceWindowDerivation) null
            else dao.latestApplicablePublishedRun(startEpochMillis, endExclusiveEpochMillis)
        if (current == null) {
            val derived = deriveMileageWindow(startEpochMillis, endExclusiveEpochMillis)
            // Only a Failed derivation stops here; a Complete one falls through, and the
            // candidates are then read back from the database rather than taken from the
            // derivation result.
            if (derived is ActivityRebuildResult.Failed) {
                return ActivityCandidateResult.Unavailable(derived.message)
            }
        }
        // A null read means no applicable published run exists, even right after deriving, and is
        // reported as Unavailable.
        return try {
            readPublishedCandidates(startEpochMillis, endExclusiveEpochMillis)
                ?: ActivityCandidateResult.Unavailable("No published Activity generation is available.")
        } catch (error: CancellationException) {
            // CancellationException is also an Exception, so it is rethrown first to keep
            // cancellation from being turned into an Unavailable result.
            throw error
        } catch (error: Exception) {
            ActivityCandidateResult.Unavailable(
                error.message ?: "Activity review could not be read.",
            )
        }
    }

    // Every derivation, whether full or windowed, goes through this lock; a second caller waits
    // until the first has published or failed.
    private suspend fun deriveAndPublish(scope: DerivationScope): ActivityRebuildResult = publicationMutex.withLock {
        val startedAt = nowEpochMillis()
        val runId = newId()
        // Tells the failure path whether a run row exists to mark FAILED and whether to return a
        // runId in Failed.
        var runInserted = false
        try {
            // If the snapshot provider throws here, no run row exists yet, so Failed is returned
            // with a null runId.
            val matchingSnapshot = matchingSnapshotProvider()
            // Raw transitions and location evidence are read in one transaction, so both lists
            // come from the same committed state.
            val (rawRows, evidenceRows) = database.withTransaction {
                dao.rawTransitions() to dao.locationEvidence()
            }
            val raw = rawRows.map { it.toDomain() }
            val evidence = evidenceRows.map { it.toDomain() }
            // The fingerprint covers every raw and evidence field used for derivation, plus the
            // matching fingerprint and the rules config hash, so a change in any of them gives a
            // different value.
            val inputFingerprint = fingerprint(raw, evidence, matchingSnapshot)

            // The run is recorded as RUNNING and UNPUBLISHED before the engine runs; active
            // packages are stored one encoded line per package, and the personal snapshot is null
            // when the matching snapshot has no personal dataset.
            val run = DerivationRunEntity(
                runId,
                startedAt,
                null,
                RUNNING,
                rules.rulesetId,
                rules.rulesetVersion,
                rules.configSnapshotHash,
                matchingSnapshot.packages.joinToString("\n") {
                    encode(it.packageId, it.packageVersion, it.rowsSha256)
                },
                matchingSnapshot.personal?.let {
                    encode(it.datasetId, it.packageVersion, it.rowsSha256)
                },
                matchingSnapshot.fingerprint,
                inputFingerprint,
                scope.kind,
                scope.startEpochMillis,
                scope.endExclusiveEpochMillis,
                UNPUBLISHED,
                null,
                false,
                null,
                null,
            )
            dao.insertDerivationRun(run)
            runInserted = true

            // The same timestamp is passed for both time arguments of derive.
            val derivedAt = nowEpochMillis()
            val result = ActivityDerivationEngine(rules).derive(
                raw,
                evidence,
                matchingSnapshot,
                derivedAt,
                derivedAt,
            )

            // A window run keeps journeys whose start lies in the half-open window: with bounds
            // 1000 and 2000, a start at 1999 is kept and one at 2000 is dropped; end times are not
            // checked.
            val selectedJourneys = when (scope) {
                DerivationScope.FullHistory -> result.smartJourneys
                is DerivationScope.MileageWindow -> result.smartJourneys.filter {
                    it.startTimeEpochMillis >= scope.startEpochMillis &&
                        it.startTimeEpochMillis < scope.endExclusiveEpochMillis
                }
            }
            // For a window, entries are kept only when a selected journey lists them in its source
            // travel or stop ids; a journey with travel id t1 and stop id s1 keeps exactly those
            // two entries.
            val selectedEntries = if (scope is DerivationScope.FullHistory) result.travelStops else {
                val sourceIds = selectedJourneys.flatMapTo(mutableSetOf()) {
                    it.sourceTravelIds + it.sourceStopIds
                }
                result.travelStops.filter { it.derivedEntryId in sourceIds }
            }
            // associateBy keeps the last entry for any repeated derivedEntryId.
            val selectedEntryById = selectedEntries.associateBy(TravelStopEntry::derivedEntryId)
            val completedAt = nowEpochMillis()
            // Publishing runs in one transaction, so the DAO's writes for this run commit together
            // or not at all.
            database.withTransaction {
                dao.publishDerivedRun(scope, selectedEntries, selectedJourneys, runId, completedAt, selectedEntryById)
            }

            // A second snapshot read detects matching input that changed while the run was in progress.
            val staleAfterCompletion = try {
                if (matchingSnapshotProvider().fingerprint != matchingSnapshot.fingerprint) {
                    "MATCHING_INPUT_CHANGED_DURING_RUN"
                } else {
                    null
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                "MATCHING_INPUT_UNAVAILABLE_AFTER_RUN"
            }
            // A run that went stale is still returned as Complete, with becameStaleDuringRun set,
            // because its output is already published.
            staleAfterCompletion?.let { dao.markRunStale(runId, it) }
            ActivityRebuildResult.Complete(
                runId = runId,
                travelStopCount = selectedEntries.size,
                smartJourneyCount = selectedJourneys.size,
                matchingSnapshotFingerprint = matchingSnapshot.fingerprint,
                becameStaleDuringRun = staleAfterCompletion != null,
            )
        } catch (error: CancellationException) {
            // NonCancellable lets the database writes finish while the coroutine is being
            // cancelled, and runCatching keeps a failure there from replacing the cancellation
            // that is rethrown below.
            withContext(NonCancellable) {
                runCatching {
                    database.withTransaction {
                        dao.finishRun(runId, FAILED, nowEpochMillis(), "Activity derivation was cancelled.")
                        // A run already published missed its freshness check: it is marked stale.
                        dao.markRunStale(runId, "FRESHNESS_CHECK_INTERRUPTED")
                    }
                }
            }
            throw error
        } catch (error: Exception) {
            // The stored message is cut to MAX_ERROR_LENGTH characters, so a 2500-character
            // message is stored as its first 2000, while the Failed result below carries the full
            // message.
            if (runInserted) {
                runCatching {
                    dao.finishRun(
                        runId = runId,
                        status = FAILED,
                        completedAtEpochMillis = nowEpochMillis(),
                        errorMessage = error.message?.take(MAX_ERROR_LENGTH)
                            ?: "Activity derivation failed.",
                    )
                }
            }
            // A failure before the run row was inserted, such as in the snapshot provider or the
            // evidence read, yields a null runId.
            ActivityRebuildResult.Failed(
                runId = if (runInserted) runId else null,
                message = error.message ?: "Activity derivation failed.",
            )
        }
    }

    // The reason is cut to MAX_ERROR_LENGTH before being passed on, and the Int returned by the
    // DAO is passed back unchanged.
    suspend fun markDerivedStale(reason: String): Int =
        dao.markCompletedRunsStale(reason.take(MAX_ERROR_LENGTH))

    /** Marks completed output stale if saved rules or matching input change after the run. */
    suspend fun reconcileStaleness(): Boolean {
        // With no complete run there is nothing to check, so the snapshot provider is not called.
        val latest = dao.latestCompleteRun() ?: return false
        val matchingSnapshot = matchingSnapshotProvider()
        val reason = when {
            // The ruleset is checked first, so when both the rules and the matching input have
            // changed the reason recorded is RULESET_CHANGED.
            latest.configSnapshotHash != rules.configSnapshotHash -> "RULESET_CHANGED"
            latest.matchingSnapshotFingerprint != matchingSnapshot.fingerprint ->
                "MATCHING_INPUT_CHANGED"
            else -> null
        }
        // Returns true only when completed runs were marked stale by this call.
        if (reason == null) return false
        dao.markCompletedRunsStale(reason)
        return true
    }

    /** Reads the latest applicable published run with its journeys and members in one transaction. */
    private suspend fun readPublishedCandidates(
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long,
    ): ActivityCandidateResult.Available? = database.withTransaction {
        // Reading the run, its journeys and its members in the same transaction keeps a concurrent
        // publication from mixing data from two runs.
        val run = dao.latestApplicablePublishedRun(startEpochMillis, endExclusiveEpochMillis)
        if (run == null) return@withTransaction null
        val journeys = dao.smartJourneysForRunWindow(
            runId = run.runId,
            startEpochMillis = startEpochMillis,
            endExclusiveEpochMillis = endExclusiveEpochMillis,
        )
        // Members are grouped by parent journey id; a journey with no members maps to an empty
        // member list.
        val membership = dao.membersForRunWindow(
            runId = run.runId,
            start = startEpochMillis,
            end = endExclusiveEpochMillis,
        ).groupBy(PublishedJourneyMember::parentJourneyId)
        val candidates = journeys.map { journey ->
            val membersForJourney = membership[journey.smartJourneyId].orEmpty()
            ActivityJourneyTransfer(
                smartJourneyId = journey.smartJourneyId,
                sourceFingerprint = journey.sourceFingerprint,
                startTimeEpochMillis = journey.startTimeEpochMillis,
                endTimeEpochMillis = journey.endTimeEpochMillis,
                sourceTravelIds = journey.sourceTravelIds,
                sourceStopIds = journey.sourceStopIds,
                sourceRawEventIds = journey.sourceRawEventIds,
                legCount = journey.legCount,
                intermediateStopCount = journey.intermediateStopCount,
                startLocationKey = journey.startLocationKey,
                startLocationState = journey.startLocationState,
                startLocationName = journey.startLocationName,
                finalLocationKey = journey.finalLocationKey,
                finalLocationState = journey.finalLocationState,
                finalLocationName = journey.finalLocationName,
                intermediateLocationEvidence = journey.intermediateLocationEvidence,
                workLocationPoints = journey.workLocationPoints,
                workTimePoints = journey.workTimePoints,
                personalPoints = journey.personalPoints,
                assessment = journey.assessment,
                assessmentRuleId = journey.assessmentRuleId,
                assessmentReason = journey.assessmentReason,
                timingContext = journey.timingContext,
                outOfHoursEvidenceLabel = journey.outOfHoursEvidenceLabel,
                gateEvidence = journey.gateEvidence,
                gateEvidenceQuality = journey.gateEvidenceQuality,
                independentWorkAnchor = journey.independentWorkAnchor,
                locationPackageIds = journey.locationPackageIds,
                locationPackageHashes = journey.locationPackageHashes,
                matchedLocationTypes = journey.matchedLocationTypes,
                matchedEvidenceClasses = journey.matchedEvidenceClasses,
                members = membersForJourney.map { membership ->
                    val entry = checkNotNull(membership.entry) {
                        "Published journey member ${membership.memberEntryId} is missing."
                    }
                    // A member row without its entry makes checkNotNull throw
                    // IllegalStateException, which candidatesForMileageWindow turns into
                    // Unavailable with this message.
                    entry.toTransfer(membership.sequenceIndex)
                },
            )
        }
        // derivedAt falls back to the start time when the run has no completion time, while a
        // missing publication time throws IllegalStateException.
        ActivityCandidateResult.Available(
            ActivityCandidateBatch(
                generation = ActivityGenerationTransfer(
                    runId = run.runId,
                    derivedAtEpochMillis = run.completedAtEpochMillis ?: run.startedAtEpochMillis,
                    publishedAtEpochMillis = checkNotNull(run.publishedAtEpochMillis),
                    scopeKind = run.scopeKind,
                    scopeStartEpochMillis = run.scopeStartEpochMillis,
                    scopeEndExclusiveEpochMillis = run.scopeEndExclusiveEpochMillis,
                    rulesetId = run.rulesetId,
                    rulesetVersion = run.rulesetVersion,
                    configSnapshotHash = run.configSnapshotHash,
                    inputFingerprint = run.inputFingerprint,
                    matchingSnapshotFingerprint = run.matchingSnapshotFingerprint,
                    activePackageSnapshot = run.activePackageSnapshot,
                    personalDatasetSnapshot = run.personalDatasetSnapshot,
                ),
                journeys = candidates,
            ),
        )
    }

    // Checks run in order, and the first failure is the message returned; a blank event id and an
    // unsupported activity type together report only the event id message.
    private fun validateRaw(value: RawActivityTransition): String? = when {
        value.eventId.isBlank() -> "Raw event ID is required."
        value.ingestionIdentity.isBlank() -> "Raw ingestion identity is required."
        value.callbackBatchId.isBlank() -> "Callback batch ID is required."
        value.activityType !in ActivityRecognitionCodes.supportedActivityTypes ->
            "Unsupported activity type."
        value.transitionType !in ActivityRecognitionCodes.supportedTransitionTypes ->
            "Unsupported transition type."
        // Zero elapsed realtime is accepted, but the three epoch times must be strictly positive.
        value.eventElapsedRealtimeNanos < 0L -> "Elapsed realtime must be non-negative."
        value.eventTimeEpochMillis <= 0L ||
            value.receivedTimeEpochMillis <= 0L ||
            value.createdAtEpochMillis <= 0L -> "Raw event times are invalid."
        value.deliveryDelayMillis < 0L -> "Delivery delay must be non-negative."
        else -> null
    }

    // Returns the first failing rule's message, or null when the evidence is acceptable.
    private fun validateEvidence(value: ActivityLocationEvidence): String? {
        val latitude = value.latitude
        val longitude = value.longitude
        val accuracy = value.accuracyMeters
        return when {
            value.evidenceId.isBlank() || value.eventId.isBlank() ->
                "Evidence identity is required."
            value.attemptedAtEpochMillis <= 0L -> "Evidence attempt time is invalid."
            (latitude == null) != (longitude == null) ->
                "Latitude and longitude must be supplied together."
            // Latitude must be finite and within -90 to 90 inclusive, so 95.0 and NaN are both
            // rejected; longitude below uses -180 to 180.
            latitude != null && (!latitude.isFinite() || latitude !in -90.0..90.0) ->
                "Evidence latitude is invalid."
            longitude != null && (!longitude.isFinite() || longitude !in -180.0..180.0) ->
                "Evidence longitude is invalid."
            accuracy != null && (!accuracy.isFinite() || accuracy < 0f) ->
                "Evidence accuracy is invalid."
            // Only CAPTURED evidence needs coordinates and both fix and capture times; other
            // statuses may leave them all null.
            value.status == LocationEvidenceStatus.CAPTURED &&
                (latitude == null || value.fixTimeEpochMillis == null ||
                    value.capturedTimeEpochMillis == null) -> "Captured evidence requires coordinates and capture times."
            else -> null
        }
    }

    // Raw rows and evidence rows are each encoded one per line and joined in list order, so the
    // same rows read back in another order give a different hash; null evidence fields are encoded
    // as empty strings.
    private fun fingerprint(
        raw: List<RawActivityTransition>,
        evidence: List<ActivityLocationEvidence>,
        matchingSnapshot: ActivityMatchingSnapshot,
    ): String = sha256(
        raw.joinToString("\n") { event ->
            encode(
                event.eventId,
                event.ingestionIdentity,
                event.activityType.toString(),
                event.transitionType.toString(),
                event.callbackBatchId,
                event.eventElapsedRealtimeNanos.toString(),
                event.eventTimeEpochMillis.toString(),
                event.receivedTimeEpochMillis.toString(),
                event.deliveryDelayMillis.toString(),
                event.createdAtEpochMillis.toString(),
            )
        } + "\n" + evidence.joinToString("\n") { value ->
            encode(
                value.evidenceId,
                value.eventId,
                value.tagType.name,
                value.status.name,
                value.latitude?.toString().orEmpty(),
                value.longitude?.toString().orEmpty(),
                value.accuracyMeters?.toString().orEmpty(),
                value.fixTimeEpochMillis?.toString().orEmpty(),
                value.capturedTimeEpochMillis?.toString().orEmpty(),
                value.attemptedAtEpochMillis.toString(),
            )
        } + "\n" + matchingSnapshot.fingerprint + "\n" + rules.configSnapshotHash,
    )

    // RUNNING, FAILED and UNPUBLISHED are the status and publication values this class writes to
    // run rows.
    private companion object {
        const val RUNNING = "RUNNING"
        const val COMPLETE = "COMPLETE"
        const val FAILED = "FAILED"
        const val UNPUBLISHED = "UNPUBLISHED"
        // Caps the length of run error messages and stale reasons passed to the DAO.
        const val MAX_ERROR_LENGTH = 2000
    }
}
