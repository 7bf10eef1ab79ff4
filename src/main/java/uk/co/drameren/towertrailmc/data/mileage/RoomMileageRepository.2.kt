package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput

class RoomMileageRepository(
    private val database: MileageDatabase,
    private val dao: MileageDao,
) {
    fun observeSnapshot(): Flow<MileageSnapshot> {
        val mileage = combine(
            dao.observeVehicles().map { rows -> rows.map { it.toMileageVehicle() } },
            dao.observeReadings().map { rows -> rows.map { it.toMileageVehicleReading() } },
            dao.observeReports().map { rows -> rows.map { it.toMileageReport() } },
        ) { vehicles, readings, reports ->
            MileageFeatureSnapshot(vehicles, readings, reports)
        }
        val copiedJourneys = combine(
            dao.observeCopiedJourneys(),
            dao.observeCopiedJourneyMembers(),
        ) { copiedRows, memberRows ->
            copiedRows.map { journey ->
                journey.toCopiedActivityJourney(memberRows.filter { it.copiedJourneyId == journey.copiedJourneyId })
            }
        }
        val journeys = combine(
            dao.observeActivityStates().map { rows -> rows.map { it.toMileageActivityState() } },
            copiedJourneys,
            dao.observeManualJourneys().map { rows -> rows.map { it.toManualActivityJourney() } },
        ) { states, copied, manual ->
            MileageActivitySnapshot(states, copied, manual)
        }
        val lateReview = combine(
            combine(dao.observeReviewCandidates(), dao.observeReviewCandidateOverlaps()) { candidates, overlaps ->
                candidates.map { candidate ->
                    MileageReviewCandidate(
                        reviewCandidateId = candidate.reviewCandidateId,
                        mileageReportId = candidate.mileageReportId,
                        candidateCopiedJourneyId = candidate.candidateCopiedJourneyId,
                        overlappingCopiedJourneyIds = overlaps.filter { it.reviewCandidateId == candidate.reviewCandidateId }.map { it.copiedJourneyId }.sorted(),
                        status = MileageReviewCandidateStatus.valueOf(candidate.status),
                        ignoreReasonKey = candidate.ignoreReasonKey,
                        createdAtMillis = candidate.createdAtMillis,
                        resolvedAtMillis = candidate.resolvedAtMillis,
                    )
                }
            },
            dao.observeReviewCheckpoints().map { rows -> rows.map { it.toMileageReviewCheckpoint() } },
            dao.observeSnapshotRevisionLinks().map { rows -> rows.map { it.toMileageSnapshotRevisionLink() } },
        ) { candidates, checkpoints, snapshotLinks ->
            MileageLateReviewSnapshot(candidates, checkpoints, snapshotLinks)
        }
        // combine emits nothing until every DAO flow has emitted once; after that, any change in
        // any table re-emits the whole snapshot.
        return combine(mileage, journeys, lateReview) { m, j, l -> MileageSnapshot(m, j, l) }
    }

    suspend fun createVehicle(
        input: NewVehicleInput,
        allowDuplicateRegistration: Boolean = false,
    ): MileageWriteResult = writeSafely { createVehicleAttempt(input, allowDuplicateRegistration) }

    suspend fun updateVehicle(
        vehicleId: String,
        input: NewVehicleInput,
        allowDuplicateRegistration: Boolean = false,
        confirmOpeningImpact: Boolean = false,
    ): MileageWriteResult = writeSafely { updateVehicleAttempt(input, vehicleId, allowDuplicateRegistration, confirmOpeningImpact) }

    suspend fun saveClosingReading(
        input: ClosingReadingInput,
        confirmAffectedReports: Boolean = false,
    ): MileageWriteResult {
        val result = writeSafely {
            database.withTransaction { saveClosingReadingInTransaction(input, confirmAffectedReports) }
        }
        // The journey copy below runs only after the reading's transaction has finished and only
        // on success.
        if (result !is MileageWriteResult.Success) return result
        // A saved reading with no linked report returns success without any copy attempt.
        val report = dao.reportByClosingReading(result.id) ?: return result
        // Copy journeys only for reports that have no Activity state yet.
        if (dao.activityStateForReport(report.mileageReportId) == null) {
            // The copy's own result is discarded; the caller always gets the save result.
            attemptJourneyCopy(mileageReportId = report.mileageReportId, forceWindowDerivation = false)
        }
        return result
    }

    suspend fun recheckJourneyTracker(mileageReportId: String): MileageWriteResult {
        val state = dao.activityStateForReport(mileageReportId)
        // Only an unavailable or not yet attempted copy may be checked again.
        if (state != null && state.copyStatus !in setOf("UNAVAILABLE", "NOT_ATTEMPTED")) {
            return MileageWriteResult.Failure("This report already has a successful Activity check.")
        }
        // Unlike the copy after a saved reading, a recheck forces window derivation.
        return attemptJourneyCopy(mileageReportId = mileageReportId, forceWindowDerivation = true)
    }

    suspend fun setCopiedJourneyReview(
        copiedJourneyId: String,
        included: Boolean,
        note: String? = null,
        ignoreReason: String? = null,
    ): MileageWriteResult = writeSafely {
        // The review change runs in one transaction, so its writes land together or not at all.
        database.withTransaction {
            setCopiedJourneyReviewInTransaction(copiedJourneyId, included, note, ignoreReason)
        }
    }

}
