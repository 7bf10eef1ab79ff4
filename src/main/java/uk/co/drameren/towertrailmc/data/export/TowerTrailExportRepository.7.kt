package uk.co.drameren.towertrailmc.data.export

import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCheckpointEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity
import uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageReportEntity
import uk.co.drameren.towertrailmc.data.mileage.OdometerReadingEntity
import uk.co.drameren.towertrailmc.domain.export.CsvEncoder

// Private helpers that turn copied journeys, manual journeys, simple journey summaries,
// activity states and review checkpoints into CSV bytes.
class TowerTrailExportRepository {
    /**
     * Rows are sorted by start time, then by copied journey id, so exports come out in a stable
     * order. The endpoint blocks appear in the order frozen start, frozen end, annotated start,
     * annotated end, and the row values below follow the same order.
     */
    private fun copiedJourneysCsv(rows: List<CopiedJourneyEntity>): ByteArray = CsvEncoder.encode(
        header = listOf(
            "mileage_report_id",
            "copied_journey_id", "source_journey_id", "source_fingerprint", "start_epoch_millis", "start_local_time",
            "end_epoch_millis", "end_local_time", "start_location_name", "end_location_name",
            "assessment", "assessment_reason", "timing_context", "out_of_hours_label", "review_state", "note",
            "ignore_reason", "copy_batch_id", "copied_epoch_millis", "activity_run_id", "revision_of_snapshot_id",
        ) + endpointHeaders("original_start") + endpointHeaders("original_end") +
            endpointHeaders("annotated_start") + endpointHeaders("annotated_end"),
        rows = rows
            .sortedWith(compareBy({ it.startTimeEpochMillis }, { it.copiedJourneyId }))
            .map {
                // Each value must sit at the same position as its header column. Adding or moving
                // a field on only one side shifts every later column.
                listOf(
                    it.mileageReportId,
                    it.copiedJourneyId, it.sourceSmartJourneyId, it.sourceFingerprint, it.startTimeEpochMillis, localTime(it.startTimeEpochMillis),
                    it.endTimeEpochMillis, localTime(it.endTimeEpochMillis), it.startLocationName, it.finalLocationName,
                    it.assessment, it.assessmentReason, it.timingContext, it.outOfHoursEvidenceLabel, it.reviewState,
                    it.note, it.ignoreReason, it.copyBatchId, it.copiedAtEpochMillis,
                    it.activityRunId, it.revisionOfSnapshotId,
                ) + endpointValues(it.startFrozen) + endpointValues(it.endFrozen) +
                    endpointValues(it.startAnnotation) + endpointValues(it.endAnnotation)
            },
    )
    /**
     * Manual journeys with no start time sort after all timed ones, and ties are broken by manual
     * journey id.
     */
    private fun manualJourneysCsv(rows: List<ManualJourneyEntity>): ByteArray = CsvEncoder.encode(
        header = listOf(
            "mileage_report_id",
            "manual_journey_id", "start_epoch_millis", "start_local_time", "end_epoch_millis", "end_local_time",
            "start_location", "end_location", "purpose", "note", "review_state", "ignore_reason",
            "created_epoch_millis", "updated_epoch_millis",
        ) + endpointHeaders("start_details") + endpointHeaders("end_details"),
        rows = rows
            .sortedWith(compareBy({ it.startTimeEpochMillis ?: Long.MAX_VALUE }, { it.manualJourneyId }))
            .map {
                // A null start or end time skips localTime, so the epoch column and the local time
                // column are both null.
                listOf(
                    it.mileageReportId, it.manualJourneyId, it.startTimeEpochMillis,
                    it.startTimeEpochMillis?.let(::localTime), it.endTimeEpochMillis,
                    it.endTimeEpochMillis?.let(::localTime), it.startLocationText, it.endLocationText,
                    it.purpose, it.note, it.reviewState, it.ignoreReason,
                    it.createdAtEpochMillis, it.updatedAtEpochMillis,
                ) + endpointValues(it.startDetails) + endpointValues(it.endDetails)
            },
    )

    /**
     * Builds one row per copied or manual journey, sorted by accounting date, then start time,
     * then display id. The odometer figures come from the journey's report, so every journey in
     * one report repeats the same miles.
     */
    private fun simpleJourneysCsv(
        reports: List<MileageReportEntity>,
        readings: Map<String, OdometerReadingEntity>,
        copied: List<CopiedJourneyEntity>,
        manual: List<ManualJourneyEntity>,
        members: List<CopiedJourneyMemberEntity>,
    ): ByteArray {
        val reportsById = reports.associateBy { it.mileageReportId }
        val membersByJourney = members.groupBy { it.copiedJourneyId }
        val rows = buildList {
            copied.forEach { journey ->
                val report = reportsById[journey.mileageReportId] ?: return@forEach
                // Members are ordered by memberOrder. GPS for the start comes from the first
                // member and GPS for the end from the last. With no members, both coordinates are
                // null.
                val orderedMembers = membersByJourney[journey.copiedJourneyId].orEmpty()
                    .sortedBy { it.memberOrder }
                val firstMember = orderedMembers.firstOrNull()
                val lastMember = orderedMembers.lastOrNull()
                // An annotated endpoint overrides the frozen one. The same choice supplies the
                // name and the postcode or coordinates.
                val start = journey.startAnnotation ?: journey.startFrozen
                val end = journey.endAnnotation ?: journey.endFrozen
                add(
                    SimpleJourneyRow(
                        report = report,
                        startEpochMillis = journey.startTimeEpochMillis,
                        displayId = journey.copiedJourneyId,
                        startName = locationName(start?.name ?: journey.startLocationName),
                        startPostcodeOrGps = frozenPostcodeOrCoordinate(
                            details = start,
                            latitude = firstMember?.startGpsLatitude,
                            longitude = firstMember?.startGpsLongitude,
                        ),
                        endName = locationName(end?.name ?: journey.finalLocationName),
                        endPostcodeOrGps = frozenPostcodeOrCoordinate(
                            details = end,
                            latitude = lastMember?.endGpsLatitude,
                            longitude = lastMember?.endGpsLongitude,
                        ),
                    ),
                )
            }
            manual.forEach { journey ->
                val report = reportsById[journey.mileageReportId] ?: return@forEach
                add(
                    SimpleJourneyRow(
                        report = report,
                        startEpochMillis = journey.startTimeEpochMillis ?: Long.MAX_VALUE,
                        displayId = journey.manualJourneyId,
                        startName = locationName(journey.startDetails?.name ?: journey.startLocationText),
                        startPostcodeOrGps = frozenPostcodeOrCoordinate(
                            details = journey.startDetails,
                            latitude = null,
                            longitude = null,
                        ),
                        endName = locationName(journey.endDetails?.name ?: journey.endLocationText),
                        endPostcodeOrGps = frozenPostcodeOrCoordinate(
                            details = journey.endDetails,
                            latitude = null,
                            longitude = null,
                        ),
                    ),
                )
            }
        }.sortedWith(compareBy<SimpleJourneyRow> { it.report.accountingDate }.thenBy { it.startEpochMillis }.thenBy { it.displayId })

        return CsvEncoder.encode(
            header = listOf(
                "mileage_day", "start_odometer_miles", "end_odometer_miles",
                "miles_total", "journey_start_name", "journey_start_postcode_or_gps", "journey_end_name",
                "journey_end_postcode_or_gps",
            ),
            rows = rows.map { row ->
                val previous = requireNotNull(readings[row.report.previousReadingId])
                // A report whose previous or closing reading is missing from readings makes
                // requireNotNull throw, which aborts the whole CSV rather than skipping the row.
                val closing = requireNotNull(readings[row.report.closingReadingId])
                // miles_total is closing minus previous. For example, 12045 - 12000 gives 45, and
                // each journey row of that report shows 45.
                listOf(
                    row.report.accountingDate,
                    previous.odometerMiles,
                    closing.odometerMiles,
                    closing.odometerMiles - previous.odometerMiles,
                    row.startName,
                    row.startPostcodeOrGps,
                    row.endName,
                    row.endPostcodeOrGps,
                )
            },
        )
    }

    /**
     * Unlike the journey exports, rows are written in the order given, with no sorting.
     */
    private fun activityStatesCsv(rows: List<MileageActivityStateEntity>): ByteArray = CsvEncoder.encode(
        header = listOf(
            "mileage_report_id", "copy_status", "status_message",
            "activity_run_id", "candidate_set_fingerprint", "candidate_count", "attempt_count",
            "last_attempt_epoch_millis", "reviewed_epoch_millis", "comparison_status", "comparison_message",
            "comparison_checked_epoch_millis", "has_new_activity", "has_revised_activity",
            "unresolved_evidence_count", "latest_checkpoint_id",
        ),
        rows = rows.map {
            listOf(
                it.mileageReportId, it.copyStatus, it.statusMessage, it.activityRunId,
                it.candidateSetFingerprint, it.candidateCount, it.attemptCount,
                it.lastAttemptAtEpochMillis, it.reviewedAtEpochMillis, it.comparisonStatus,
                it.comparisonMessage, it.comparisonCheckedAtEpochMillis, it.hasNewActivity,
                it.hasRevisedActivity, it.unresolvedEvidenceCount, it.latestCheckpointId,
            )
        },
    )

    /**
     * Checkpoints are written in the order given. Their header and value lists must stay aligned
     * position by position.
     */
    private fun checkpointsCsv(rows: List<ActivityReviewCheckpointEntity>): ByteArray = CsvEncoder.encode(
        header = listOf(
            "checkpoint_id", "mileage_report_id", "checked_epoch_millis",
            "window_start_epoch_millis", "window_end_epoch_millis", "candidate_set_fingerprint",
            "activity_generation_id", "activity_published_epoch_millis", "ruleset_id", "ruleset_version",
            "config_snapshot_hash", "matching_snapshot_fingerprint", "active_package_snapshot",
            "personal_dataset_snapshot", "included_count", "ignored_count", "manual_count", "result", "successful",
            "unresolved_evidence",
        ),
        rows = rows.map {
            listOf(
                it.checkpointId, it.mileageReportId, it.checkedAtEpochMillis,
                it.windowStartEpochMillis, it.windowEndEpochMillis, it.candidateSetFingerprint,
                it.activityGenerationId, it.activityPublishedAtEpochMillis, it.rulesetId,
                it.rulesetVersion, it.configSnapshotHash, it.matchingSnapshotFingerprint,
                it.activePackageSnapshot, it.personalDatasetSnapshot, it.includedCount,
                it.ignoredCount, it.manualCount, it.result, it.successful, it.unresolvedEvidence,
            )
        },
    )
}
