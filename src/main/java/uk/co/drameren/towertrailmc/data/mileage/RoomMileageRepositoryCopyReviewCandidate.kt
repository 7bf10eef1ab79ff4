/*
 * Copies an Activity journey into a mileage report and resolves its pending review candidate
 * inside one Room transaction. Location references are loaded before the transaction, and only
 * when the journey has a start or final location key; they are used to freeze the copy's
 * endpoints. Inside the transaction the candidate is checked again, and an existing copy with the
 * same source journey and fingerprint is reused instead of inserted. When revised, the overlapping
 * historical copies are ignored and linked to the new copy. The candidate's decision is then
 * recorded and the report's comparison flags are refreshed.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateResult
import uk.co.drameren.towertrailmc.data.activity.ActivityJourneyTransfer
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

internal suspend fun RoomMileageRepository.copyReviewCandidate(
    journey: ActivityJourneyTransfer,
    reviewCandidateId: String,
    revised: Boolean,
    report: MileageReportEntity,
    available: ActivityCandidateResult.Available,
): MileageWriteResult {
    // The lookup runs outside the transaction, keyed by stableKey; if two references share a key,
    // associateBy keeps the last one.
    val locations: Map<String, LocationReference> = if (journey.startLocationKey != null || journey.finalLocationKey != null) {
        locationLookup().associateBy { it.stableKey }
    } else {
        emptyMap()
    }
    return database.withTransaction {
        val currentCandidate = dao.reviewCandidateById(reviewCandidateId)
            ?: return@withTransaction MileageWriteResult.Failure("Activity review item no longer exists.")
        // The candidate is read inside the transaction, so one resolved in the meantime fails here
        // before anything is written.
        if (!currentCandidate.isCurrent || currentCandidate.decision != "PENDING") {
            return@withTransaction MileageWriteResult.Failure("This Activity review item has already been resolved.")
        }
        // Sorting makes the recorded revision source predictable: overlaps "b" and "a" give "a"
        // from firstOrNull below.
        val overlaps = dao.overlapsForCandidate(reviewCandidateId)
            .map { it.historicalCopiedJourneyId }
            .sorted()
        if (revised && overlaps.isEmpty()) {
            return@withTransaction MileageWriteResult.Failure("The historical revision link is missing. Refresh the comparison.")
        }

        val existingForSameJourney = dao.copiedJourneysForReport(report.mileageReportId)
            .firstOrNull { copied ->
                copied.sourceSmartJourneyId == journey.smartJourneyId &&
                    copied.sourceFingerprint == journey.sourceFingerprint
            }
        // On reuse, no parent or members are inserted, but revision links and the candidate
        // decision are still written.
        val copiedJourneyId = existingForSameJourney?.copiedJourneyId ?: newId()
        if (existingForSameJourney == null) {
            val parent = journey.toCopiedEntity(
                copiedJourneyId = copiedJourneyId,
                mileageReportId = report.mileageReportId,
                batchId = newId(),
                copiedAt = nowEpochMillis(),
                generation = available.batch.generation,
                revisionOfSnapshotId = overlaps.firstOrNull(),
            )
            val parentId = dao.insertCopiedJourneys(listOf(parent.freezeEndpoints(locations))).single()
            // A -1 row id means the insert did not happen; check throws, which rolls back the
            // whole transaction.
            check(parentId != -1L)
            dao.insertCopiedJourneyMembers(journey.members.map { it.toCopiedEntity(copiedJourneyId) })
        }

        if (revised) {
            // Retire the historical copies this revision replaces and link them to the new copy.
            dao.copiedJourneysForReport(report.mileageReportId)
                .filter { it.copiedJourneyId in overlaps }
                .forEach { old ->
                    dao.updateCopiedJourney(
                        old.copy(
                            reviewState = "IGNORED",
                            ignoreReason = old.ignoreReason ?: "Replaced by reviewed revision",
                        ),
                    )
                }
            dao.insertSnapshotRevisionLinks(
                overlaps.map { historicalId ->
                    SnapshotRevisionLinkEntity(revisedSnapshotId = copiedJourneyId, historicalSnapshotId = historicalId)
                },
            )
        }
        dao.updateReviewCandidate(
            currentCandidate.copy(
                decision = if (revised) "COPIED_REVISED" else "ACCEPTED",
                decidedAtEpochMillis = nowEpochMillis(),
            ),
        )
        // This runs after every write, inside the same transaction, so the flags see the new copy
        // and decision.
        refreshComparisonFlags(report.mileageReportId)
        MileageWriteResult.Success(copiedJourneyId)
    }
}
