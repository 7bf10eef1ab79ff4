/*
 * Keeps vehicle mileage records in a Room database and reconciles each mileage report's copied
 * journeys with journey candidates from an optional activity source. Write methods go through
 * writeSafely, which turns ordinary exceptions into a generic failure but rethrows coroutine
 * cancellation, and multi-row changes run inside database transactions. Saving a closing reading
 * can create a report; the first journey copy for that report creates its activity state row.
 * Later comparisons need that row, and they record review candidates, overlap links, a checkpoint
 * and updated state flags. observeSnapshot merges the DAO flows into one MileageSnapshot, and the
 * top-level functions map entities to domain objects and activity transfers to copied entities.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateBatch
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateResult
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateSource
import uk.co.drameren.towertrailmc.data.activity.ActivityGenerationTransfer
import uk.co.drameren.towertrailmc.data.activity.ActivityJourneyTransfer
import uk.co.drameren.towertrailmc.data.activity.ActivityMemberTransfer
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.ActivityComparisonStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityCopyStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

/**
 * The clock, id generator and location lookup are constructor parameters, so each timestamp,
 * generated id and location list comes from them. When activityRepository is null, every copy or
 * comparison attempt is recorded as unavailable instead of failing.
 */
class RoomMileageRepository internal constructor(
    internal val database: MileageDatabase,
    private val activityRepository: ActivityCandidateSource? = null,
    internal val nowEpochMillis: () -> Long = CurrentTimeMillis,
    internal val newId: () -> String = { UUID.randomUUID().toString() },
    internal val locationLookup: suspend () -> List<LocationReference> = ::emptyLocationList,
) {
    // The DAO is fetched once from the database when the repository is built, and every method
    // here shares it.
    internal val dao = database.mileageDao()

    // A supplied list takes precedence, and the locationLookup function is only called when none
    // is given. Even then it is only called if some journey still has unfrozen endpoints.
    suspend fun freezeHistoricalEndpoints(suppliedLocations: List<LocationReference>? = null) {
        freezeHistoricalEndpointsUsing { suppliedLocations ?: locationLookup() }
    }

    // Locations are only loaded when there are journeys whose endpoints still need freezing.
    internal suspend fun freezeHistoricalEndpointsUsing(loadLocations: suspend () -> List<LocationReference>) {
        // This check runs outside the transaction, so it only decides whether locations are loaded
        // at all; the journeys to update are read again inside the transaction.
        if (!dao.hasUnfrozenEndpoints()) return
        // associateBy keeps the last location for a repeated stableKey, so with duplicate keys the
        // later entry in the list is the one used to freeze endpoints.
        val locationsByKey = loadLocations().associateBy(LocationReference::stableKey)
        database.withTransaction {
            // Each waiting journey is rewritten with its endpoints frozen against the same key
            // map, and all updates commit together or not at all.
            dao.journeysAwaitingEndpointFreeze().forEach { mileageJourney ->
                dao.updateCopiedJourney(
                    mileageJourney.freezeEndpoints(locationsByKey),
                )
            }
        }
    }

    // Checks an endpoint edit without writing anything. Detail issues are reported before
    // existence is checked, so a missing journey is only reported when the details are valid. This
    // call is not wrapped in writeSafely, so a DAO exception reaches the caller.
    suspend fun validateEndpointTarget(id: String, details: EndpointDetails): MileageWriteResult {
        val issues = details.validationIssues()
        if (issues.isNotEmpty()) return MileageWriteResult.Invalid(issues)
        dao.copiedJourneyById(id) ?: return MileageWriteResult.Failure("Journey no longer exists.")
        return MileageWriteResult.Success(id)
    }

    // Validation runs first; the journey update and the review invalidation then share one
    // transaction (AnnotateEndpointChecked.kt, AnnotateEndpointTransaction.kt).
    suspend fun annotateEndpoint(id: String, start: Boolean, details: EndpointDetails): MileageWriteResult =
        writeSafely { annotateEndpointChecked(id, start, details) }

    // Clears the reviewed timestamp on both the report and its activity state and stamps both with
    // the same update time, so a later review has to be done again. A missing report or missing
    // state row is skipped without error. The method opens no transaction of its own.
    internal suspend fun invalidateReview(reportId: String) {
        val timestamp = nowEpochMillis()
        dao.reportById(reportId)?.let {
            dao.updateReport(it.copy(updatedAtEpochMillis = timestamp, journeyReviewedAtEpochMillis = null))
        }
        dao.activityStateForReport(reportId)?.let {
            dao.upsertActivityState(it.copy(reviewedAtEpochMillis = null, updatedAtEpochMillis = timestamp))
        }
    }

    // combine emits only after every source flow has emitted once, and after that any single DAO
    // change recomputes the whole snapshot. The sources are grouped into three intermediate flows
    // that are merged last by combineSnapshot.
    fun observeSnapshot(): Flow<MileageSnapshot> {
        val mileage = combine(
            VehicleSnapshotFlow(dao.observeVehicles()),
            OdometerSnapshotFlow(dao.observeReadings()),
            MileageReportSnapshotFlow(dao.observeReports()),
            ::mileageSnapshotFromLists,
        )
        // Journeys are paired with their member rows here because the domain mapping takes GPS
        // endpoints from the members.
        val copiedJourneys = combine(
            dao.observeCopiedJourneys(),
            dao.observeCopiedJourneyMembers(),
            ::copiedJourneysWithMembers,
        )
        // Activity states, copied journeys with members and manual journeys are reduced to one
        // triple so that the outer combine has only three inputs.
        val journeys = combine(
            MileageActivityStateSnapshotFlow(dao.observeActivityStates()),
            copiedJourneys,
            ManualJourneyMapFlow(dao.observeManualJourneys()),
            ::journeysTriple,
        )
        // Review candidates are joined with their overlap rows before the checkpoint and
        // revision-link maps are added, so each candidate carries its historical journey ids.
        val lateReview = combine(
            combine(dao.observeReviewCandidates(), dao.observeReviewCandidateOverlaps(), ::buildActivityReviewCandidates),
            ActivityReviewMapFlow(dao.observeReviewCheckpoints()),
            SnapshotLinkMapFlow(dao.observeSnapshotRevisionLinks()),
            ::lateReviewTriple,
        )
        // The final snapshot is rebuilt whenever any of the mileage, journey or late-review groups
        // emits.
        return combine(mileage, journeys, lateReview, ::combineSnapshot)
    }

    // Passing allowDuplicateRegistration as true lets a caller retry after a
    // duplicate-registration result.
    suspend fun createVehicle(
        input: NewVehicleInput,
        allowDuplicateRegistration: Boolean = false,
    ): MileageWriteResult = writeSafely { createVehicleAttempt(input, allowDuplicateRegistration) }

    // The two confirmation flags let a caller repeat the update after being warned about a
    // duplicate registration or an effect on opening readings.
    suspend fun updateVehicle(
        vehicleId: String,
        input: NewVehicleInput,
        allowDuplicateRegistration: Boolean = false,
        confirmOpeningImpact: Boolean = false,
    ): MileageWriteResult = writeSafely { updateVehicleAttempt(vehicleId, input, allowDuplicateRegistration, confirmOpeningImpact) }

    // The reading is saved in its own transaction. The journey copy happens only after that
    // commits, so a copy problem cannot roll the reading back. The copy result is discarded, and
    // the save result is returned unchanged.
    suspend fun saveClosingReading(
        input: ClosingReadingInput,
        confirmAffectedReports: Boolean = false,
    ): MileageWriteResult {
        val result = writeSafely {
            // ClosingReadingSave is built with this repository and invoked at once inside the
            // transaction, so everything it writes commits or rolls back together.
            database.withTransaction { ClosingReadingSave(this, input, confirmAffectedReports)() }
        }
        // Failures and invalid input are returned before any report lookup, so no copy is tried
        // for a rejected save.
        if (result !is MileageWriteResult.Success) return result
        // A successful save's id is looked up as a closing reading id. If no report points at that
        // reading, nothing more is done.
        val report = dao.reportByClosingReading(result.id) ?: return result
        // Copy journeys only for reports that have no Activity state yet.
        if (dao.activityStateForReport(report.mileageReportId) == null) {
            // forceWindowDerivation is false here, so the activity source is asked for candidates
            // without forcing a new derivation of the window.
            attemptJourneyCopy(mileageReportId = report.mileageReportId, forceWindowDerivation = false)
        }
        return result
    }

    // Rechecking asks for a forced window derivation. A report with no state row yet also counts
    // as not attempted and may be checked.
    suspend fun recheckJourneyTracker(mileageReportId: String): MileageWriteResult {
        val state = dao.activityStateForReport(mileageReportId)
        // Only an unavailable or not yet attempted copy may be checked again.
        if (state != null && state.copyStatus !in setOf("UNAVAILABLE", "NOT_ATTEMPTED")) {
            // Any other status, such as AVAILABLE or EMPTY, blocks the recheck so that the copied
            // journeys are not copied a second time.
            return MileageWriteResult.Failure("This report already has a successful Activity check.")
        }
        return attemptJourneyCopy(mileageReportId = mileageReportId, forceWindowDerivation = true)
    }

    // The review change runs in a transaction, and any exception it throws rolls the change back
    // and becomes the generic failure from writeSafely.
    suspend fun setCopiedJourneyReview(
        copiedJourneyId: String,
        included: Boolean,
        note: String? = null,
        ignoreReason: String? = null,
    ): MileageWriteResult = writeSafely {
        database.withTransaction {
            setCopiedJourneyReviewInTransaction(copiedJourneyId, included, note, ignoreReason)
        }
    }

    // Note and ignore reason are updated in one transaction. Passing null values is allowed by the
    // signature.
    suspend fun updateCopiedJourneyDetails(
        copiedJourneyId: String,
        note: String?,
        ignoreReason: String?,
    ): MileageWriteResult = writeSafely {
        database.withTransaction { updateCopiedJourneyDetailsTransaction(copiedJourneyId, note, ignoreReason) }
    }

    // No transaction is opened here. saveManualJourneyBlock handles the outside-window
    // confirmation and any transaction it needs.
    suspend fun saveManualJourney(
        input: ManualJourneyInput,
        confirmOutsideWindow: Boolean = false,
    ): MileageWriteResult = writeSafely {
        saveManualJourneyBlock(input, confirmOutsideWindow)
    }

    suspend fun setManualJourneyReview(
        manualJourneyId: String,
        included: Boolean,
        ignoreReason: String? = null,
    ): MileageWriteResult = writeSafely {
        // Inclusion state and ignore reason change together in a single transaction.
        database.withTransaction { setManualJourneyReviewTransaction(manualJourneyId, included, ignoreReason) }
    }

    // Deletion is judged by the returned row count. Exactly one deleted row is success, and zero
    // means the journey was already gone.
    suspend fun deleteManualJourney(
        manualJourneyId: String,
    ): MileageWriteResult = writeSafely {
        val deleted = dao.deleteManualJourney(manualJourneyId)
        if (deleted == 1) {
            MileageWriteResult.Success(manualJourneyId)
        } else {
            MileageWriteResult.Failure("Manual Journey no longer exists.")
        }
    }

    // An existing state row counts as done whatever its copy status, so even an UNAVAILABLE report
    // returns success here without another attempt. Use recheckJourneyTracker to retry those.
    suspend fun resumeJourneyCopyIfNeeded(mileageReportId: String): MileageWriteResult {
        if (dao.activityStateForReport(mileageReportId) != null) {
            return MileageWriteResult.Success(mileageReportId)
        }
        return attemptJourneyCopy(mileageReportId, forceWindowDerivation = false)
    }

    // Compares the report's copied journeys with the activity candidates of its accounting window
    // and records the resulting review candidates, checkpoint and activity state.
    suspend fun compareActivityForReport(
        mileageReportId: String,
        forceWindowDerivation: Boolean = true,
    ): MileageWriteResult {
        // The report is loaded before anything else, so a deleted report is the only case where
        // this method returns Failure before touching activity data.
        val current = dao.reportById(mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        // Makes sure a state row exists, because the comparison transaction below requires one.
        // attemptJourneyCopy records unavailability itself and still returns success, so this
        // early return only happens when the report is missing.
        if (dao.activityStateForReport(mileageReportId) == null) {
            val initial = attemptJourneyCopy(
                mileageReportId = mileageReportId,
                forceWindowDerivation = false,
            )
            if (initial !is MileageWriteResult.Success) return initial
        }
        // Without an activity source the comparison is recorded as unavailable and the method
        // still returns success.
        val repository = activityRepository
            ?: return recordComparisonUnavailable(current, "Activity comparison is unavailable.")
        // The accountingDate string is parsed as an ISO date, and the policy turns it into a
        // half-open time window.
        val accountingWindow = MileageAccountingDayPolicy.windowFor(
            LocalDate.parse(current.accountingDate),
        )
        val startEpochMillis = accountingWindow.start.toEpochMilli()
        val endExclusiveEpochMillis = accountingWindow.endExclusive.toEpochMilli()
        // A single timestamp is used as detection time, checkpoint time and state update time for
        // the whole comparison.
        val comparedAt = nowEpochMillis()
        // Unavailable results and any ordinary exception inside this block, including rollbacks of
        // the transaction, end in recordComparisonUnavailable. Cancellation is rethrown so that
        // structured concurrency still works.
        return try {
            when (val result = repository.candidatesForMileageWindow(
                startEpochMillis = startEpochMillis,
                endExclusiveEpochMillis = endExclusiveEpochMillis,
                forceWindowDerivation = forceWindowDerivation,
            )) {
                is ActivityCandidateResult.Unavailable -> recordComparisonUnavailable(current, result.message)
                is ActivityCandidateResult.Available -> {
                    val journeys = result.batch.journeys
                    // Every journey must start inside the window, not end before it starts and have members.
                    val validJourneys = journeys.all { journey ->
                        startEpochMillis <= journey.startTimeEpochMillis &&
                            journey.startTimeEpochMillis < endExclusiveEpochMillis &&
                            journey.endTimeEpochMillis >= journey.startTimeEpochMillis &&
                            journey.members.isNotEmpty()
                    }
                    // The batch is rejected before the transaction starts, so existing candidates
                    // and state stay untouched apart from the unavailable record.
                    if (!validJourneys) {
                        return recordComparisonUnavailable(
                            current,
                            "Activity supplied an incomplete journey comparison.",
                        )
                    }
                    // The fingerprint is built from every batch journey's id and source
                    // fingerprint pair. It is stored on each candidate and on the checkpoint to
                    // identify this candidate set.
                    val fingerprint = JourneyReviewRules.candidateFingerprint(
                        journeys.map { journey -> journey.smartJourneyId to journey.sourceFingerprint },
                    )
                    // Reading history, replacing candidates, writing the checkpoint and updating
                    // state all happen atomically, so a failure part-way leaves the previous
                    // comparison intact.
                    database.withTransaction {
                        val copiedJourneys = dao.copiedJourneysForReport(mileageReportId)
                        val previousMembers = dao.copiedJourneyMembersForReport(mileageReportId)
                            .groupBy { member -> member.copiedJourneyId }
                        // Each detected change has a stable candidateIdentity, a kind, an optional
                        // current activity journey and the historical copied journeys it relates
                        // to.
                        val changes = ActivityReviewComparator.detect(
                            current = result.batch.journeys,
                            generation = result.batch.generation,
                            historical = copiedJourneys,
                            membersByJourney = previousMembers,
                        )
                        // checkNotNull throws IllegalStateException if the state row has
                        // disappeared. The catch below turns that into an unavailable record.
                        val preparedState = checkNotNull(dao.activityStateForReport(mileageReportId))
                        // Indexing existing candidates by identity lets a change that is detected
                        // again keep its id, its decision and its detection and decision times
                        // across comparisons.
                        val existingByIdentity = dao.reviewCandidatesForReport(mileageReportId)
                            .associateBy { candidate -> candidate.candidateIdentity }
                        // Every candidate is first marked not current. Only candidates detected
                        // again are upserted with isCurrent true, so stale ones remain in storage
                        // but can no longer be accepted or declined.
                        dao.markReviewCandidatesNotCurrent(mileageReportId)
                        // One checkpoint id is stamped on every candidate seen in this run and on
                        // the checkpoint written below.
                        val checkpointId = newId()
                        changes.forEach { detected ->
                            val existing = existingByIdentity[detected.candidateIdentity]
                            val journey = detected.journey
                            // When a change has no current journey, its times and assessment come
                            // from the first historical journey. checkNotNull then requires at
                            // least one historical journey for such a change.
                            val firstHistorical = detected.historical.firstOrNull()
                            // New identities get a fresh id and start as PENDING, and a reused id
                            // keeps the stored decision.
                            val candidateId = existing?.reviewCandidateId ?: newId()
                            val candidate = ActivityReviewCandidateEntity(
                                reviewCandidateId = candidateId,
                                mileageReportId = mileageReportId,
                                candidateIdentity = detected.candidateIdentity,
                                sourceSmartJourneyId = journey?.smartJourneyId,
                                sourceFingerprint = journey?.sourceFingerprint,
                                kind = detected.kind.name,
                                decision = existing?.decision ?: "PENDING",
                                changeReason = detected.changeReason,
                                detectedAtEpochMillis = existing?.detectedAtEpochMillis ?: comparedAt,
                                decidedAtEpochMillis = existing?.decidedAtEpochMillis,
                                lastSeenCheckpointId = checkpointId,
                                isCurrent = true,
                                activityGenerationId = result.batch.generation.runId,
                                candidateSetFingerprint = fingerprint,
                                startTimeEpochMillis = journey?.startTimeEpochMillis
                                    ?: checkNotNull(firstHistorical).startTimeEpochMillis,
                                endTimeEpochMillis = journey?.endTimeEpochMillis
                                    ?: checkNotNull(firstHistorical).endTimeEpochMillis,
                                startLocationName = journey?.startLocationName
                                    ?: firstHistorical?.startLocationName,
                                finalLocationName = journey?.finalLocationName
                                    ?: firstHistorical?.finalLocationName,
                                assessment = journey?.assessment ?: checkNotNull(firstHistorical).assessment,
                                assessmentReason = journey?.assessmentReason
                                    ?: checkNotNull(firstHistorical).assessmentReason,
                            )
                            // The upsert writes or replaces the candidate under its id. Its
                            // overlap links are deleted next and written again, so they match
                            // exactly this run's historical list; an empty list leaves no links.
                            dao.upsertReviewCandidate(candidate)
                            dao.deleteCandidateOverlaps(candidateId)
                            dao.insertCandidateOverlaps(
                                detected.historical.map { historical ->
                                    ActivityReviewCandidateOverlapEntity(
                                        reviewCandidateId = candidateId,
                                        historicalCopiedJourneyId = historical.copiedJourneyId,
                                    )
                                },
                            )
                        }
                        // Candidates are read again after the upserts, so the counts include
                        // decisions carried over from earlier runs. Only current rows count.
                        val currentCandidates = dao.reviewCandidatesForReport(mileageReportId)
                            .filter { candidate -> candidate.isCurrent }
                        val pendingCandidates = currentCandidates
                            .filter { candidate -> candidate.decision == "PENDING" }
                        // Any pending kind other than NEW, such as REVISED or SOURCE_DELETED,
                        // counts as changed. For example, pending NEW and SOURCE_DELETED set both
                        // flags, and the outcome becomes NEW_AND_REVISED_ACTIVITY.
                        val hasNewJourneys = pendingCandidates.any { candidate -> candidate.kind == "NEW" }
                        val hasChangedJourneys = pendingCandidates.any { candidate -> candidate.kind != "NEW" }
                        // The copied journeys counted in the checkpoint are the ones read at the
                        // start of this transaction. Manual journeys are read here, inside the
                        // same transaction.
                        val checkpoint = comparisonCheckpoint(
                            checkpointId = checkpointId,
                            report = current,
                            checkedAt = comparedAt,
                            start = startEpochMillis,
                            end = endExclusiveEpochMillis,
                            batch = result.batch,
                            candidateSetFingerprint = fingerprint,
                            copied = copiedJourneys,
                            manual = dao.manualJourneysForReport(mileageReportId),
                            outcome = comparisonOutcome(hasNewJourneys, hasChangedJourneys),
                            unresolved = pendingCandidates.isNotEmpty(),
                        )
                        // Checkpoints are inserted rather than replaced, so every successful
                        // comparison leaves its own record.
                        dao.insertReviewCheckpoint(checkpoint)
                        dao.upsertActivityState(
                            preparedState.copy(
                                copyStatus = when {
                                    // A status already set by a successful copy is kept. Only
                                    // NOT_ATTEMPTED or UNAVAILABLE is upgraded: for example,
                                    // UNAVAILABLE with two copied journeys becomes AVAILABLE, and
                                    // with none it becomes EMPTY.
                                    preparedState.copyStatus != "NOT_ATTEMPTED" &&
                                        preparedState.copyStatus != "UNAVAILABLE" -> preparedState.copyStatus
                                    copiedJourneys.isEmpty() -> "EMPTY"
                                    else -> "AVAILABLE"
                                },
                                statusMessage = null,
                                comparisonStatus = if (pendingCandidates.isEmpty()) "NO_CHANGES" else "CHANGES_AVAILABLE",
                                comparisonCheckedAtEpochMillis = comparedAt,
                                latestCheckpointId = checkpointId,
                                unresolvedEvidenceCount = pendingCandidates.size,
                                hasNewActivity = hasNewJourneys,
                                hasRevisedActivity = hasChangedJourneys,
                                comparisonMessage = null,
                                updatedAtEpochMillis = comparedAt,
                            ),
                        )
                    }
                    // Success is returned only after the transaction commits. A rollback instead
                    // goes to the catch below, which records the comparison as unavailable.
                    MileageWriteResult.Success(mileageReportId)
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // The exception message, or a fixed text when it has none, becomes the stored
            // comparison message, and the caller still receives success.
            recordComparisonUnavailable(current, exception.message ?: "Activity comparison could not be completed.")
        }
    }

    // Stops at the first report whose comparison fails and returns that result.
    suspend fun compareAllReports(): MileageWriteResult {
        // Reports are compared one by one with forced derivation. Unavailable comparisons count as
        // success, so the loop stops early only on a Failure result, such as a report deleted
        // during the run.
        dao.reports().forEach { report ->
            val result = compareActivityForReport(report.mileageReportId, forceWindowDerivation = true)
            if (result !is MileageWriteResult.Success) return result
        }
        // The fixed id "review" is returned when every report compared successfully, including
        // when there are no reports.
        return MileageWriteResult.Success("review")
    }

    suspend fun compareReportsOverlappingWindow(startEpochMillis: Long, endExclusiveEpochMillis: Long) {
        dao.reports()
            .filter { report ->
                // Keep reports whose accounting window overlaps [start, endExclusive).
                val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
                // Touching windows do not overlap. For a report window of [10, 20) and a range of
                // [20, 30), 10 < 30 holds but 20 > 20 does not, so that report is skipped. Results
                // are ignored, and every matching report is compared.
                window.start.toEpochMilli() < endExclusiveEpochMillis &&
                    window.endExclusive.toEpochMilli() > startEpochMillis
            }
            .forEach { report -> compareActivityForReport(report.mileageReportId, forceWindowDerivation = false) }
    }

    // Applies a pending NEW candidate by copying the current activity journey it was built from.
    suspend fun acceptNewActivity(reviewCandidateId: String): MileageWriteResult =
        copyReviewCandidate(reviewCandidateId, revised = false)

    // Applies a pending REVISED candidate in the same way, with revised set to true.
    suspend fun useRevisedActivity(reviewCandidateId: String): MileageWriteResult =
        copyReviewCandidate(reviewCandidateId, revised = true)

    // Only NEW candidates can be declined; other kinds fail with a refresh message.
    suspend fun declineNewActivity(reviewCandidateId: String): MileageWriteResult =
        decideReviewCandidate(reviewCandidateId, setOf(ActivityReviewCandidateKind.NEW), ActivityReviewDecision.DECLINED)

    // REVISED and SOURCE_DELETED candidates may keep their historical copy. NEW candidates are
    // rejected.
    suspend fun keepHistoricalActivity(reviewCandidateId: String): MileageWriteResult =
        decideReviewCandidate(reviewCandidateId, setOf(ActivityReviewCandidateKind.REVISED, ActivityReviewCandidateKind.SOURCE_DELETED), ActivityReviewDecision.KEPT_HISTORICAL)

    // Checks that the stored candidate is still current, still pending and of the expected kind,
    // then fetches the window's candidates again without forced derivation. The write overload
    // runs only if a matching journey is still present. These checks run before writeSafely, and
    // none of them is inside a transaction.
    private suspend fun copyReviewCandidate(reviewCandidateId: String, revised: Boolean): MileageWriteResult {
        val stored = dao.reviewCandidateById(reviewCandidateId)
            ?: return MileageWriteResult.Failure("Activity review item no longer exists.")
        val expectedKind = if (revised) ActivityReviewCandidateKind.REVISED else ActivityReviewCandidateKind.NEW
        // A non-current candidate was not seen in the last comparison, and a decided one was
        // already handled. Both are sent back for a refresh.
        if (stored.kind != expectedKind.name || stored.decision != "PENDING" || !stored.isCurrent) {
            return MileageWriteResult.Failure("Refresh the Activity comparison before applying this item.")
        }
        val report = dao.reportById(stored.mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        val source = activityRepository ?: return MileageWriteResult.Failure("Activity comparison is unavailable.")
        val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
        // as? turns an Unavailable result into null, which produces the refresh failure.
        val candidates = source.candidatesForMileageWindow(window.start.toEpochMilli(), window.endExclusive.toEpochMilli(), false) as? ActivityCandidateResult.Available
            ?: return MileageWriteResult.Failure("Activity changed or became unavailable. Refresh the comparison.")
        // Both the source id and the source fingerprint must match, so a journey whose content
        // changed since the comparison cannot be applied.
        val currentTransfer = candidates.batch.journeys.firstOrNull {
            it.smartJourneyId == stored.sourceSmartJourneyId && it.sourceFingerprint == stored.sourceFingerprint
        } ?: return MileageWriteResult.Failure("Activity changed. Refresh the comparison before applying it.")
        // The overloaded copyReviewCandidate receives the matched transfer, the loaded report and
        // the whole candidate batch.
        return writeSafely { copyReviewCandidate(currentTransfer, reviewCandidateId, revised, report, candidates) }
    }

    // The candidate is reloaded, checked, decided and followed by the state flag refresh inside
    // one transaction, so the state never shows a decision that did not commit.
    private suspend fun decideReviewCandidate(
        reviewCandidateId: String,
        expectedKinds: Set<ActivityReviewCandidateKind>,
        decision: ActivityReviewDecision
    ): MileageWriteResult = writeSafely {
        database.withTransaction {
            val candidate = dao.reviewCandidateById(reviewCandidateId)
                ?: return@withTransaction MileageWriteResult.Failure(
                    "Activity review item no longer exists.",
                )
            // valueOf throws for a stored kind that is not an enum name. writeSafely reports that
            // as the generic save failure.
            if (ActivityReviewCandidateKind.valueOf(candidate.kind) !in expectedKinds ||
                candidate.decision != "PENDING" ||
                !candidate.isCurrent
            ) {
                // return@withTransaction leaves only the transaction lambda, whose value becomes
                // the result of writeSafely.
                return@withTransaction MileageWriteResult.Failure(
                    "Refresh the Activity comparison before resolving this item.",
                )
            }
            dao.updateReviewCandidate(
                candidate.copy(
                    decision = decision.name,
                    decidedAtEpochMillis = nowEpochMillis(),
                ),
            )
            // This must run after the update, because it counts pending candidates from storage.
            refreshComparisonFlags(candidate.mileageReportId)
            MileageWriteResult.Success(reviewCandidateId)
        }
    }

    // Recomputes the state flags from current pending candidates. Without a state row it does
    // nothing. For example, a single pending SOURCE_DELETED candidate gives CHANGES_AVAILABLE, no
    // new activity, revised activity and a count of 1. The check time changes, but
    // updatedAtEpochMillis and latestCheckpointId are kept.
    internal suspend fun refreshComparisonFlags(mileageReportId: String) {
        val state = dao.activityStateForReport(mileageReportId) ?: return
        val pending = dao.reviewCandidatesForReport(mileageReportId)
            .filter { it.isCurrent && it.decision == "PENDING" }
        dao.upsertActivityState(
            state.copy(
                comparisonStatus = if (pending.isEmpty()) {
                    "NO_CHANGES"
                } else {
                    "CHANGES_AVAILABLE"
                },
                hasNewActivity = pending.any { it.kind == "NEW" },
                hasRevisedActivity = pending.any { it.kind != "NEW" },
                unresolvedEvidenceCount = pending.size,
                comparisonCheckedAtEpochMillis = nowEpochMillis()
            )
        )
    }

    // Records a failed comparison as a checkpoint with no generation provenance and sets the
    // comparison status to UNAVAILABLE. Copy status and the existing flags are kept. It returns
    // success because the outcome has been recorded.
    private suspend fun recordComparisonUnavailable(
        report: MileageReportEntity,
        message: String,
    ): MileageWriteResult {
        val checkedAt = nowEpochMillis()
        val window = MileageAccountingDayPolicy.windowFor(LocalDate.parse(report.accountingDate))
        database.withTransaction {
            // The state row must already exist, and checkNotNull throws IllegalStateException if
            // it does not.
            val state = checkNotNull(dao.activityStateForReport(report.mileageReportId))
            val copied = dao.copiedJourneysForReport(report.mileageReportId)
            val manual = dao.manualJourneysForReport(report.mileageReportId)
            // A new checkpoint id is generated here, while the state's latestCheckpointId stays
            // unchanged, so that pointer keeps referring to the last successful comparison.
            dao.insertReviewCheckpoint(
                ActivityReviewCheckpointEntity(
                    checkpointId = newId(),
                    mileageReportId = report.mileageReportId,
                    checkedAtEpochMillis = checkedAt,
                    windowStartEpochMillis = window.start.toEpochMilli(),
                    windowEndEpochMillis = window.endExclusive.toEpochMilli(),
                    candidateSetFingerprint = null,
                    activityGenerationId = null,
                    activityPublishedAtEpochMillis = null,
                    rulesetId = null,
                    rulesetVersion = null,
                    configSnapshotHash = null,
                    matchingSnapshotFingerprint = null,
                    activePackageSnapshot = null,
                    personalDatasetSnapshot = null,
                    includedCount = copied.count { it.reviewState == "INCLUDED" },
                    ignoredCount = copied.count { it.reviewState == "IGNORED" },
                    manualCount = manual.size,
                    result = "UNAVAILABLE",
                    successful = false,
                    unresolvedEvidence = state.unresolvedEvidenceCount > 0,
                ),
            )
            // The stored error message is capped at 2,000 characters.
            dao.upsertActivityState(
                state.copy(
                    comparisonCheckedAtEpochMillis = checkedAt,
                    comparisonStatus = "UNAVAILABLE",
                    comparisonMessage = message.take(2_000),
                    updatedAtEpochMillis = checkedAt,
                ),
            )
        }
        // Success means the unavailable outcome was stored, not that a comparison happened.
        return MileageWriteResult.Success(report.mileageReportId)
    }

    /**
     * Copies every generation field from the batch and always sets successful to true.
     * The unavailable path leaves these fields null instead.
     */
    @Suppress("LongParameterList")
    private fun comparisonCheckpoint(
        checkpointId: String,
        report: MileageReportEntity,
        checkedAt: Long,
        start: Long,
        end: Long,
        batch: ActivityCandidateBatch,
        candidateSetFingerprint: String,
        copied: List<CopiedJourneyEntity>,
        manual: List<ManualJourneyEntity>,
        outcome: String,
        unresolved: Boolean,
    ): ActivityReviewCheckpointEntity = ActivityReviewCheckpointEntity(
        checkpointId = checkpointId,
        mileageReportId = report.mileageReportId,
        checkedAtEpochMillis = checkedAt,
        windowStartEpochMillis = start,
        windowEndEpochMillis = end,
        candidateSetFingerprint = candidateSetFingerprint,
        activityGenerationId = batch.generation.runId,
        activityPublishedAtEpochMillis = batch.generation.publishedAtEpochMillis,
        rulesetId = batch.generation.rulesetId,
        rulesetVersion = batch.generation.rulesetVersion,
        configSnapshotHash = batch.generation.configSnapshotHash,
        matchingSnapshotFingerprint = batch.generation.matchingSnapshotFingerprint,
        activePackageSnapshot = batch.generation.activePackageSnapshot,
        personalDatasetSnapshot = batch.generation.personalDatasetSnapshot,
        includedCount = copied.count { it.reviewState == "INCLUDED" },
        ignoredCount = copied.count { it.reviewState == "IGNORED" },
        manualCount = manual.size,
        result = outcome,
        successful = true,
        unresolvedEvidence = unresolved,
    )

    // For example, hasNew false and hasRevised true gives REVISED_ACTIVITY, and both false gives
    // NO_CHANGE.
    private fun comparisonOutcome(hasNew: Boolean, hasRevised: Boolean): String = when {
        hasNew && hasRevised -> "NEW_AND_REVISED_ACTIVITY"
        hasNew -> "NEW_ACTIVITY"
        hasRevised -> "REVISED_ACTIVITY"
        else -> "NO_CHANGE"
    }

    // The reading is deleted in a transaction, and the confirmed flag is handed on to the
    // transaction body.
    suspend fun deleteClosingReading(readingId: String, confirmed: Boolean = false): MileageWriteResult = writeSafely {
        database.withTransaction { deleteClosingReadingTransaction(readingId, confirmed) }
    }

    // Copies only the activity journeys not already stored for the report. It returns Failure only
    // when the report is missing. Every other outcome, including an unavailable source, a rejected
    // batch or an exception, is recorded on the state row and returns success.
    private suspend fun attemptJourneyCopy(
        mileageReportId: String,
        forceWindowDerivation: Boolean,
    ): MileageWriteResult {
        val report = dao.reportById(mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        // attemptedAt marks when the attempt began. copiedAt is read again later and used only for
        // the copied rows and the state update time.
        val attemptedAt = nowEpochMillis()
        val source = activityRepository
        // The unavailable state is still written, with an incremented attempt count, so callers
        // see that an attempt was made.
        if (source == null) {
            recordUnavailable(report, attemptedAt, "Activity review is unavailable.")
            return MileageWriteResult.Success(mileageReportId)
        }
        val date = LocalDate.parse(report.accountingDate)
        val window = MileageAccountingDayPolicy.windowFor(date)
        val startMillis = window.start.toEpochMilli()
        val endExclusiveMillis = window.endExclusive.toEpochMilli()
        try {
            when (
                val candidateResult = source.candidatesForMileageWindow(
                    startMillis,
                    endExclusiveMillis,
                    forceWindowDerivation,
                )
            ) {
                is ActivityCandidateResult.Unavailable -> {
                    recordUnavailable(report, attemptedAt, candidateResult.message)
                }
                is ActivityCandidateResult.Available -> {
                    val batch = candidateResult.batch
                    // This uses the same half-open window check as the comparison: in startMillis
                    // until endExclusiveMillis keeps start values from startMillis up to, but not
                    // including, endExclusiveMillis.
                    val journeysAreValid = batch.journeys.all { journey ->
                        journey.startTimeEpochMillis in startMillis until endExclusiveMillis &&
                            journey.endTimeEpochMillis >= journey.startTimeEpochMillis &&
                            journey.members.isNotEmpty()
                    }
                    // An invalid batch copies nothing, and only the unavailable message is
                    // recorded.
                    if (!journeysAreValid) {
                        recordUnavailable(
                            report,
                            attemptedAt,
                            "Activity supplied an incomplete journey snapshot.",
                        )
                        return MileageWriteResult.Success(mileageReportId)
                    }
                    // Every journey copied in this attempt shares one batch id.
                    val copyBatchId = newId()
                    val copiedAt = nowEpochMillis()
                    // Locations are loaded only if some journey has a start or final location key.
                    // Otherwise freezeEndpoints receives an empty map. The lookup runs before the
                    // transaction.
                    val registeredLocations =
                        if (batch.journeys.any { it.startLocationKey != null || it.finalLocationKey != null }) {
                            locationLookup().associateBy { it.stableKey }
                        } else {
                            emptyMap()
                        }
                    database.withTransaction {
                        // The previous state is read inside the transaction so that the counters
                        // and comparison fields carried forward match what is stored.
                        val previous = dao.activityStateForReport(mileageReportId)
                        // Journeys are deduplicated by the pair of source id and fingerprint. A
                        // journey whose fingerprint changed is copied as a new row, and its older
                        // copy stays.
                        val existingKeys = dao.copiedJourneysForReport(mileageReportId).map {
                            it.sourceSmartJourneyId to it.sourceFingerprint
                        }.toSet()
                        val copied = batch.journeys.filterNot {
                            (it.smartJourneyId to it.sourceFingerprint) in existingKeys
                        }.map { journey ->
                            val mileageJourneyId = newId()
                            // Each copy gets its own new id, and its members are mapped with that
                            // same id so they point at the right journey.
                            val entity = journey.toCopiedEntity(
                                mileageJourneyId,
                                mileageReportId,
                                copyBatchId,
                                copiedAt,
                                batch.generation,
                            )
                            entity to journey.members.map { it.toCopiedEntity(mileageJourneyId) }
                        }.map { (entity, members) -> entity.freezeEndpoints(registeredLocations) to members }
                        // A row id of -1 is taken as an insert that was skipped because of a
                        // conflict. Throwing rolls back the whole transaction, and the catch below
                        // stores the message as unavailable.
                        val journeyInsertResults = dao.insertCopiedJourneys(copied.map { it.first })
                        if (journeyInsertResults.any { it == -1L }) {
                            throw IllegalStateException(
                                "The Activity copy changed while it was being saved.",
                            )
                        }
                        // Members are inserted only after every journey row has been inserted.
                        dao.insertCopiedJourneyMembers(copied.flatMap { it.second })
                        // EMPTY depends on the batch, not on what was newly inserted. A batch of
                        // three already-copied journeys gives AVAILABLE with nothing inserted.
                        val copyStatus = if (batch.journeys.isEmpty()) {
                            ActivityCopyStatus.EMPTY
                        } else {
                            ActivityCopyStatus.AVAILABLE
                        }
                        // The arguments are positional. The status message is cleared, the attempt
                        // count goes up by one, and the review counts and comparison fields from
                        // any previous state are carried forward; without one, comparison status
                        // starts as NOT_CHECKED.
                        dao.upsertActivityState(
                            MileageActivityStateEntity(
                                mileageReportId,
                                copyStatus.name,
                                null,
                                batch.generation.runId,
                                batch.generation.publishedAtEpochMillis,
                                JourneyReviewRules.candidateFingerprint(
                                    batch.journeys.map { it.smartJourneyId to it.sourceFingerprint },
                                ),
                                batch.journeys.size,
                                previous?.includedCountAtReview,
                                previous?.ignoredCountAtReview,
                                previous?.manualCountAtReview,
                                (previous?.attemptCount ?: 0) + 1,
                                attemptedAt,
                                previous?.reviewedAtEpochMillis,
                                copiedAt,
                                previous?.comparisonStatus ?: "NOT_CHECKED",
                                previous?.comparisonMessage,
                                previous?.comparisonCheckedAtEpochMillis,
                                previous?.hasNewActivity ?: false,
                                previous?.hasRevisedActivity ?: false,
                                previous?.unresolvedEvidenceCount ?: 0,
                                previous?.latestCheckpointId,
                            ),
                        )
                    }
                }
            }
        } catch (cancellation: CancellationException) {
            // Cancellation must not be recorded as unavailable, so it is rethrown before the
            // general catch.
            throw cancellation
        } catch (failure: Exception) {
            // This runs in a separate transaction after any rollback, so the failure record
            // survives even when the copy did not.
            recordUnavailable(
                report,
                attemptedAt,
                failure.message ?: "Activity review could not be copied.",
            )
        }
        // Every path that reaches this point has written a state row, unless the report was
        // removed in the meantime.
        return MileageWriteResult.Success(mileageReportId)
    }

    // If the report has been deleted, nothing is written. Otherwise the state is rebuilt as
    // UNAVAILABLE with the message cut to 2000 characters, every other field kept from the
    // existing row and the attempt count increased.
    private suspend fun recordUnavailable(report: MileageReportEntity, attemptedAt: Long, message: String) = database.withTransaction {
        dao.reportById(report.mileageReportId) ?: return@withTransaction
        val existing = dao.activityStateForReport(report.mileageReportId)
        dao.upsertActivityState(MileageActivityStateEntity(
            mileageReportId = report.mileageReportId,
            copyStatus = "UNAVAILABLE",
            statusMessage = message.take(2000),
            activityRunId = existing?.activityRunId,
            activityPublishedAtEpochMillis = existing?.activityPublishedAtEpochMillis,
            candidateSetFingerprint = existing?.candidateSetFingerprint,
            candidateCount = existing?.candidateCount,
            includedCountAtReview = existing?.includedCountAtReview,
            ignoredCountAtReview = existing?.ignoredCountAtReview,
            manualCountAtReview = existing?.manualCountAtReview,
            attemptCount = (existing?.attemptCount ?: 0) + 1,
            lastAttemptAtEpochMillis = attemptedAt,
            reviewedAtEpochMillis = existing?.reviewedAtEpochMillis,
            updatedAtEpochMillis = attemptedAt,
            comparisonStatus = existing?.comparisonStatus ?: "NOT_CHECKED",
            comparisonMessage = existing?.comparisonMessage,
            comparisonCheckedAtEpochMillis = existing?.comparisonCheckedAtEpochMillis,
            hasNewActivity = existing?.hasNewActivity ?: false,
            hasRevisedActivity = existing?.hasRevisedActivity ?: false,
            unresolvedEvidenceCount = existing?.unresolvedEvidenceCount ?: 0,
            latestCheckpointId = existing?.latestCheckpointId,
        ))
    }

    // Creates a report for a closing reading that has none, with both timestamps set to now. An
    // existing report only has its previous reading and update time changed.
    internal suspend fun updateClosingReport(closing: OdometerReading, previousReadingId: String, now: Long) {
        val existing = dao.reportByClosingReading(closing.readingId)
        if (existing == null) {
            dao.insertReport(MileageReportEntity(newId(), closing.vehicleId, closing.accountingDate.toString(), previousReadingId, closing.readingId, now, now, null, null))
        } else dao.updateReport(existing.copy(previousReadingId = previousReadingId, updatedAtEpochMillis = now))
    }

    // Returns the readings directly before and after the proposed one in readingComparator order,
    // with null at either end. For example, with others holding an opening and a closing reading
    // on 1 Jan, a closing reading proposed for 2 Jan gives the 1 Jan closing reading and null. On
    // exact ties the stable sort keeps the proposed reading after equal readings from others.
    internal fun neighboursFor(proposed: OdometerReading, others: List<OdometerReading>): Pair<OdometerReading?, OdometerReading?> {
        val ordered = (others + proposed).sortedWith(readingComparator)
        val index = ordered.indexOfFirst { it.readingId == proposed.readingId }
        return ordered.getOrNull(index - 1) to ordered.getOrNull(index + 1)
    }

    // Any Exception becomes the same failure text and the original message is dropped.
    // Cancellation passes through, and Errors are not caught.
    private suspend fun writeSafely(block: suspend () -> MileageWriteResult): MileageWriteResult = try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        MileageWriteResult.Failure("The change could not be saved. Existing mileage data was preserved.")
    }

    // Holds the reading order that the repository and its neighbour lookup share.
    companion object {
        // Orders by accounting date, then opening readings before closing ones, then by recording time.
        internal val readingComparator: Comparator<OdometerReading> = compareBy<OdometerReading>(
            { it.accountingDate },
            { if (it.kind == ReadingKind.OPENING) 0 else 1 },
            { it.recordedAtEpochMillis },
        )
    }

}

/**
 * Copies vehicle fields by name without any conversion.
 */
internal fun VehicleEntity.toDomain() = Vehicle(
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
 * The date is parsed from its stored ISO string and the kind from its enum name, and both throw
 * for values that do not parse.
 */
internal fun OdometerReadingEntity.toDomain() = OdometerReading(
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
 * The inverse of the reading mapping. LocalDate.toString gives the ISO form that LocalDate.parse
 * reads back.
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
 * The report's accounting date is parsed back into a LocalDate. The other fields are copied in
 * constructor order.
 */
internal fun MileageReportEntity.toDomain() = MileageReport(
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
 * Stored status strings such as EMPTY, UNAVAILABLE, NOT_CHECKED, NO_CHANGES and CHANGES_AVAILABLE
 * must match enum names, because valueOf throws for any other value.
 */
internal fun MileageActivityStateEntity.toDomain() = MileageActivityState(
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
 * With the default empty member list, all four GPS values are null.
 */
internal fun CopiedJourneyEntity.toDomain(
    members: List<CopiedJourneyMemberEntity> = emptyList()
) = run {
    // GPS endpoints come from the first and last travel legs in sequence order
    val travelMembers = members
        .filter { it.entryType == "TRAVEL" }
        .sortedBy { it.sequenceIndex }
    // Only TRAVEL members count. For example, with members ordered STOP, TRAVEL 1, TRAVEL 2, the
    // start GPS comes from TRAVEL 1 and the end GPS from TRAVEL 2.
    val firstTravel = travelMembers.firstOrNull()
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
 * The review state string is parsed with valueOf. The other manual journey fields are copied in
 * constructor order.
 */
internal fun ManualJourneyEntity.toDomain() = ManualJourney(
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
 * Historical ids follow the order of the overlap list passed in. Kind and decision must be valid
 * enum names.
 */
internal fun ActivityReviewCandidateEntity.toDomain(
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
    historicalSnapshotIds = overlaps.map { it.historicalCopiedJourneyId }
)

/**
 * Only identity, timing, fingerprint, generation id, result and flags reach the domain. Window
 * bounds, counts and ruleset provenance stay in the entity.
 */
internal fun ActivityReviewCheckpointEntity.toDomain() = ActivityReviewCheckpoint(
    checkpointId = checkpointId,
    mileageReportId = mileageReportId,
    checkedAtEpochMillis = checkedAtEpochMillis,
    candidateSetFingerprint = candidateSetFingerprint,
    activityGenerationId = activityGenerationId,
    result = result,
    successful = successful,
    unresolvedEvidence = unresolvedEvidence
)

/**
 * Maps a revision link field by field.
 */
internal fun SnapshotRevisionLinkEntity.toDomain() = SnapshotRevisionLink(
    revisedSnapshotId = revisedSnapshotId,
    historicalSnapshotId = historicalSnapshotId
)

/**
 * Every new copy starts as INCLUDED, with no note and no ignore reason. Run,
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
    note = null,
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
    intermediateLocationEvidence = intermediateLocationEvidence,
    workLocationPoints = workLocationPoints,
    workTimePoints = workTimePoints,
    personalPoints = personalPoints,
    assessment = assessment,
    assessmentRuleId = assessmentRuleId,
    assessmentReason = assessmentReason,
    timingContext = timingContext,
    outOfHoursEvidenceLabel = outOfHoursEvidenceLabel,
    gateEvidence = gateEvidence,
    gateEvidenceQuality = gateEvidenceQuality,
    independentWorkAnchor = independentWorkAnchor,
    activityRunId = generation.runId,
    activityDerivedAtEpochMillis = generation.derivedAtEpochMillis,
    activityPublishedAtEpochMillis = generation.publishedAtEpochMillis,
    activityScopeKind = generation.scopeKind,
    activityScopeStartEpochMillis = generation.scopeStartEpochMillis,
    activityScopeEndExclusiveEpochMillis = generation.scopeEndExclusiveEpochMillis,
    rulesetId = generation.rulesetId,
    rulesetVersion = generation.rulesetVersion,
    configSnapshotHash = generation.configSnapshotHash,
    inputFingerprint = generation.inputFingerprint,
    matchingSnapshotFingerprint = generation.matchingSnapshotFingerprint,
    activePackageSnapshot = generation.activePackageSnapshot,
    personalDatasetSnapshot = generation.personalDatasetSnapshot,
    locationPackageIds = locationPackageIds,
    locationPackageHashes = locationPackageHashes,
    matchedLocationTypes = matchedLocationTypes,
    matchedEvidenceClasses = matchedEvidenceClasses,
    revisionOfSnapshotId = revisionOfSnapshotId
)

/**
 * Member fields are copied one to one, under the same names.
 */
fun ActivityMemberTransfer.toCopiedEntity(
    copiedJourneyId: String
) = CopiedJourneyMemberEntity(
    copiedJourneyId = copiedJourneyId,
    derivedEntryId = derivedEntryId,
    entryType = entryType,
    sequenceIndex = sequenceIndex,
    status = status,
    startEventId = startEventId,
    endEventId = endEventId,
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
