package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.time.LocalDate
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateResult
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateSource
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.ActivityCopyStatus
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

class RoomMileageRepository(
    internal val database: MileageDatabase,
    private val activityRepository: ActivityCandidateSource?,
    internal val nowEpochMillis: () -> Long,
    internal val newId: () -> String,
    internal val locationLookup: suspend () -> List<LocationReference> = { emptyList() },
) {
    internal val dao = database.mileageDao()

    private suspend fun attemptJourneyCopy(
        mileageReportId: String,
        forceWindowDerivation: Boolean,
    ): MileageWriteResult {
        val report = dao.reportById(mileageReportId)
            ?: return MileageWriteResult.Failure("Mileage report no longer exists.")
        // attemptedAt is taken before candidates are fetched. copiedAt is read later and can be
        // greater.
        val attemptedAt = nowEpochMillis()
        val source = activityRepository
        if (source == null) {
            recordUnavailable(report, attemptedAt, "Activity review is unavailable.")
            // Success only means the report exists. Unavailability is recorded in the activity
            // state, not returned.
            return MileageWriteResult.Success(mileageReportId)
        }
        // accountingDate must be an ISO yyyy-MM-dd string. This parse is outside the try, so a bad
        // value throws to the caller.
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
                    // An empty batch passes this check and is later stored with EMPTY status.
                    val sourceFingerprintsAreValid = batch.journeys.all { journey ->
                        journey.startTimeEpochMillis in startMillis until endExclusiveMillis &&
                            journey.endTimeEpochMillis >= journey.startTimeEpochMillis &&
                            journey.members.isNotEmpty()
                    }
                    if (!sourceFingerprintsAreValid) {
                        recordUnavailable(
                            report,
                            attemptedAt,
                            "Activity supplied an incomplete journey snapshot.",
                        )
                        return MileageWriteResult.Success(mileageReportId)
                    }
                    // Every journey copied in this attempt shares one batch id and one copy time.
                    val copyBatchId = newId()
                    val copiedAt = nowEpochMillis()
                    // Registered locations are looked up only when some journey has an endpoint
                    // key, and the lookup happens before the transaction opens.
                    val registeredLocations =
                        if (batch.journeys.any { it.startLocationKey != null || it.finalLocationKey != null }) {
                            locationLookup().associateBy { it.stableKey }
                        } else {
                            emptyMap()
                        }
                    database.withTransaction {
                        val previous = dao.activityStateForReport(mileageReportId)
                        val existingKeys = dao.copiedJourneysForReport(mileageReportId).map {
                            it.sourceSmartJourneyId to it.sourceFingerprint
                        }.toSet()
                        // Only pairs of journey id and fingerprint not already copied for this
                        // report are added. A retry skips journeys it already has, while a revised
                        // journey with a new fingerprint is copied again.
                        val copied = batch.journeys.filterNot {
                            (it.smartJourneyId to it.sourceFingerprint) in existingKeys
                        }.map { journey ->
                            val mileageJourneyId = newId()
                            val entity = journey.toCopiedEntity(
                                mileageJourneyId,
                                mileageReportId,
                                copyBatchId,
                                copiedAt,
                                batch.generation,
                            )
                            entity to journey.members.map { it.toCopiedEntity(mileageJourneyId) }
                        }.map { (entity, members) -> freezeEndpoints(entity, registeredLocations) to members }
                        val journeyInsertResults = dao.insertCopiedJourneys(copied.map { it.first })
                        // A row id of -1 means that journey was not inserted. Throwing rolls back
                        // the whole transaction, so no members or activity state are kept from a
                        // partial copy, and the handler below records the attempt as unavailable.
                        if (journeyInsertResults.any { it == -1L }) {
                            throw IllegalStateException(
                                "The Activity copy changed while it was being saved.",
                            )
                        }
                        dao.insertCopiedJourneyMembers(copied.flatMap { it.second })
                        val copyStatus = if (batch.journeys.isEmpty()) {
                            ActivityCopyStatus.EMPTY
                        } else {
                            ActivityCopyStatus.AVAILABLE
                        }
                        // Review counts, comparison results and the checkpoint carry over from the
                        // previous state, and attemptCount grows by one. For example, two earlier
                        // attempts give 3.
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
            // Coroutine cancellation is rethrown so the general handler below never records a
            // cancelled copy as unavailable.
            throw cancellation
        } catch (failure: Exception) {
            recordUnavailable(
                report,
                attemptedAt,
                failure.message ?: "Activity review could not be copied.",
            )
        }
        return MileageWriteResult.Success(mileageReportId)
    }

}
