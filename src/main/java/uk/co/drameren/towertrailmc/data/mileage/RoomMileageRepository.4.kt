package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.time.LocalDate
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateResult
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateSource
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

class RoomMileageRepository internal constructor(
    private val database: MileageDatabase,
    private val dao: MileageDao,
    private val activityRepository: ActivityCandidateSource?,
    private val newId: () -> String,
    private val nowEpochMillis: () -> Long,
) {

    // Compares the report's copied journeys with the activity candidates of its accounting window
    // and records the resulting review candidates, checkpoint and activity state.
    suspend fun compareActivityForReport(
        mileageReportId: String,
        forceWindowDerivation: Boolean,
    ): MileageWriteResult {
        val current = dao.reportById(mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        if (dao.activityStateForReport(mileageReportId) == null) {
            // The first copy never forces window derivation; the caller's flag applies only to the
            // comparison request below.
            val initial = attemptJourneyCopy(
                mileageReportId = mileageReportId,
                forceWindowDerivation = false,
            )
            if (initial !is MileageWriteResult.Success) return initial
        }
        val repository = activityRepository
            ?: return recordComparisonUnavailable(current, "Activity comparison is unavailable.")
        val accountingWindow = MileageAccountingDayPolicy.windowFor(
            LocalDate.parse(current.accountingDate),
        )
        val startEpochMillis = accountingWindow.start.toEpochMilli()
        val endExclusiveEpochMillis = accountingWindow.endExclusive.toEpochMilli()
        // One timestamp is shared by new candidates, the checkpoint and the activity state, so
        // they all show the same comparison time.
        val comparedAt = nowEpochMillis()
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
                    // One invalid journey rejects the whole batch, and nothing is written apart
                    // from the unavailable record.
                    if (!validJourneys) {
                        return recordComparisonUnavailable(
                            current,
                            "Activity supplied an incomplete journey comparison.",
                        )
                    }
                    // The fingerprint covers every journey in the batch and is stored on each
                    // candidate and on the checkpoint.
                    val fingerprint = JourneyReviewRules.candidateFingerprint(
                        journeys.map { journey -> journey.smartJourneyId to journey.sourceFingerprint },
                    )
                    database.withTransaction {
                        val copiedJourneys = dao.copiedJourneysForReport(mileageReportId)
                        val previousMembers = dao.copiedJourneyMembersForReport(mileageReportId)
                            .groupBy { member -> member.copiedJourneyId }
                        val changes = ActivityReviewComparator.detect(
                            candidates = result.batch.journeys,
                            generation = result.batch.generation,
                            history = copiedJourneys,
                            historicalMembers = previousMembers,
                        )
                        // Any exception inside the transaction, including this check failing,
                        // rolls back every write in it, and the catch at the end turns it into an
                        // unavailable result.
                        val preparedState = checkNotNull(dao.activityStateForReport(mileageReportId))
                        val existingByIdentity = dao.reviewCandidatesForReport(mileageReportId)
                            .associateBy { candidate -> candidate.candidateIdentity }
                        // Every stored candidate is cleared first, so one not detected again in
                        // this run stays not current; only those re-upserted below become current
                        // again.
                        dao.markReviewCandidatesNotCurrent(mileageReportId)
                        val checkpointId = newId()
                        changes.forEach { detected ->
                            val existing = existingByIdentity[detected.candidateIdentity]
                            val journey = detected.journey
                            val firstHistorical = detected.historical.firstOrNull()
                            // Reusing the stored id for the same identity keeps the earlier
                            // decision and first detection time across repeated comparisons.
                            val candidateId = existing?.reviewCandidateId ?: newId()
                            // With no current journey, the times and assessment come from the
                            // first overlapping copied journey; if there is none, the check throws
                            // and the transaction rolls back.
                            val candidate = ActivityReviewCandidateEntity(
                                reviewCandidateId = candidateId,
                                mileageReportId = mileageReportId,
                                candidateIdentity = detected.candidateIdentity,
                                smartJourneyId = journey?.smartJourneyId,
                                currentSourceFingerprint = journey?.sourceFingerprint,
                                kind = detected.kind.name,
                                decision = existing?.decision ?: "PENDING",
                                changeReason = detected.changeReason,
                                detectedAtEpochMillis = existing?.detectedAtEpochMillis ?: comparedAt,
                                decidedAtEpochMillis = existing?.decidedAtEpochMillis,
                                comparisonCheckpointId = checkpointId,
                                isCurrent = true,
                                activityRunId = result.batch.generation.runId,
                                detectionSourceFingerprint = fingerprint,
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
                            dao.upsertReviewCandidate(candidate)
                            // Overlaps are replaced, not added to, so rerunning a comparison does
                            // not duplicate rows for the same candidate.
                            dao.deleteCandidateOverlaps(candidateId)
                            dao.insertCandidateOverlaps(
                                detected.historical.map { historical ->
                                    ActivityReviewCandidateOverlapEntity(
                                        activityReviewCandidateId = candidateId,
                                        copiedJourneyId = historical.copiedJourneyId,
                                    )
                                },
                            )
                        }
                        // Candidates are reread after the upserts, so this set is exactly the ones
                        // detected in this run. Candidates that already have a decision are
                        // current but are not counted as pending.
                        val currentCandidates = dao.reviewCandidatesForReport(mileageReportId)
                            .filter { candidate -> candidate.isCurrent }
                        val pendingCandidates = currentCandidates
                            .filter { candidate -> candidate.decision == "PENDING" }
                        val hasNewJourneys = pendingCandidates.any { candidate -> candidate.kind == "NEW" }
                        // Any pending kind other than "NEW" counts as a changed journey.
                        val hasChangedJourneys = pendingCandidates.any { candidate -> candidate.kind != "NEW" }
                        val checkpoint = comparisonCheckpoint(
                            checkpointId = checkpointId,
                            report = current,
                            comparedAtEpochMillis = comparedAt,
                            startEpochMillis = startEpochMillis,
                            endExclusiveEpochMillis = endExclusiveEpochMillis,
                            result = result.batch,
                            candidateFingerprint = fingerprint,
                            copiedJourneys = copiedJourneys,
                            manualJourneys = dao.observeManualJourneysForReport(mileageReportId),
                            checkpointOutcome = comparisonOutcome(hasNewJourneys, hasChangedJourneys),
                            hasPendingActivity = pendingCandidates.isNotEmpty(),
                        )
                        dao.insertReviewCheckpoint(checkpoint)
                        dao.upsertActivityState(
                            preparedState.copy(
                                copyStatus = when {
                                    // An existing copy outcome is kept. Only "NOT_ATTEMPTED" or
                                    // "UNAVAILABLE" is replaced, by "EMPTY" or "AVAILABLE"
                                    // depending on whether any journeys were copied.
                                    preparedState.copyStatus != "NOT_ATTEMPTED" &&
                                        preparedState.copyStatus != "UNAVAILABLE" -> preparedState.copyStatus
                                    copiedJourneys.isEmpty() -> "EMPTY"
                                    else -> "AVAILABLE"
                                },
                                copyUnavailableReason = null,
                                changeStatus = if (pendingCandidates.isEmpty()) "NO_CHANGES" else "CHANGES_AVAILABLE",
                                lastComparedAtEpochMillis = comparedAt,
                                latestComparisonCheckpointId = checkpointId,
                                pendingCandidateCount = pendingCandidates.size,
                                hasNewJourneys = hasNewJourneys,
                                hasChangedJourneys = hasChangedJourneys,
                                unavailableReason = null,
                                statusChangedAtEpochMillis = comparedAt,
                            ),
                        )
                    }
                    MileageWriteResult.Success(mileageReportId)
                }
            }
        } catch (exception: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the general catch below
            // would record a cancelled comparison as unavailable.
            throw exception
        } catch (exception: Exception) {
            // An exception with no message falls back to a generic reason.
            recordComparisonUnavailable(current, exception.message ?: "Activity comparison could not be completed.")
        }
    }

}
