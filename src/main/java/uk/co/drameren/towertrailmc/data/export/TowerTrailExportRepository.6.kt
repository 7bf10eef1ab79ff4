package uk.co.drameren.towertrailmc.data.export

import java.time.Instant
import java.time.LocalDate
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationEvidenceEntity
import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity
import uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity
import uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageReportEntity
import uk.co.drameren.towertrailmc.data.mileage.OdometerReadingEntity
import uk.co.drameren.towertrailmc.data.mileage.VehicleEntity
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.export.CsvEncoder
import uk.co.drameren.towertrailmc.domain.time.ActivityDiagnosticDayPolicy
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

/**
 * Each CSV writer lists header names in the same order as the values of each row, so a column has
 * to be added at the same position in both lists or later columns shift under the wrong header.
 */
class TowerTrailExportRepository {
    // Short description of each exported file, used in the export help text.
    private fun exportFilePurpose(name: String): String = when (name) {
        "mileage-reports.csv" -> "Authoritative odometer readings, mileage totals and report review status."
        "simple-journeys.csv" -> "Included-only concise journey view with repeated report odometer totals."
        "review-checkpoints.csv" -> "Append-only comparison and review checkpoints."
        "manual-journeys.csv" -> "User-entered descriptive journeys and their review states."
        "snapshot-revisions.csv" -> "Accepted revision relationships retaining historical snapshots."
        "raw-activity-transitions.csv" -> "Recorded activity transitions, exact timestamps and available captured GPS."
        "copied-journeys.csv" -> "Frozen copied journeys, including Included and Ignored states."
        "activity-review-state.csv" -> "Current report Activity-copy and comparison status."
        "candidate-overlaps.csv" -> "Links between proposed revisions and historical snapshots."
        "smart-journeys.csv" -> "Derived complete/open journey interpretations for this diagnostic date."
        "review-candidates.csv" -> "New/revised Activity proposals and explicit decisions."
        "copied-journey-members.csv" -> "Frozen Travel/Stop members supporting copied journeys."
        "derivation-runs.csv" -> "Rules and location-generation context for derived Activity."
        "travel-stop.csv" -> "Derived travel and stop interpretations for this diagnostic date."
        else -> error("Missing export help for $name")
    }

    /**
     * activity_date comes from the event time, not the receipt time, so a late delivery stays on
     * the day the transition happened. Evidence keyed to an event id not in rows is never written.
     */
    private fun activityRawCsv(
        rows: List<RawActivityTransitionEntity>,
        evidenceByEvent: Map<String, List<ActivityLocationEvidenceEntity>>,
    ): ByteArray {
        // Twenty columns; the value list below must keep this exact order.
        val header = listOf(
            "activity_date", "event_id", "callback_batch_id", "activity_code", "activity_name",
            "transition_code", "transition_name", "elapsed_realtime_nanos", "event_epoch_millis",
            "event_local_time", "receipt_epoch_millis", "delivery_delay_millis", "gps_evidence_id",
            "gps_tag", "gps_status", "gps_latitude", "gps_longitude", "gps_accuracy_meters",
            "gps_fix_epoch_millis", "gps_capture_epoch_millis",
        )
        // One line per GPS evidence item; transitions without evidence still get one line.
        return CsvEncoder.encode(header, rows.flatMap { row ->
            evidenceByEvent[row.eventId].orEmpty().ifEmpty { listOf(null) }.map { evidence ->
                listOf(
                    ActivityDiagnosticDayPolicy.dateFor(Instant.ofEpochMilli(row.eventTimeEpochMillis)),
                    row.eventId, row.callbackBatchId, row.activityType, ActivityRecognitionCodes.activityName(row.activityType),
                    row.transitionType, ActivityRecognitionCodes.transitionName(row.transitionType),
                    row.eventElapsedRealtimeNanos, row.eventTimeEpochMillis,
                    localTime(row.eventTimeEpochMillis), row.receivedTimeEpochMillis,
                    row.deliveryDelayMillis, evidence?.evidenceId, evidence?.tagType, evidence?.status,
                    evidence?.latitude, evidence?.longitude, evidence?.accuracyMeters,
                    evidence?.fixTimeEpochMillis, evidence?.capturedTimeEpochMillis,
                )
            }
        })
    }

    /**
     * An entry with no end time gets a null end_local_time instead of failing. The start time is
     * always converted.
     */
    private fun travelStopCsv(rows: List<TravelStopEntryEntity>): ByteArray = CsvEncoder.encode(listOf(
        "run_id", "entry_id", "entry_type", "status", "start_event_id", "end_event_id",
        "source_event_ids", "start_epoch_millis", "start_local_time", "end_epoch_millis",
        "end_local_time", "duration_millis", "diagnostic_note", "start_gps_latitude",
        "start_gps_longitude", "start_gps_accuracy_meters", "start_location_key", "end_gps_latitude",
        "end_gps_longitude", "end_gps_accuracy_meters", "end_location_key", "derivation_version",
        "derived_epoch_millis",
    ), rows.map { row ->
        listOf(
            row.runId, row.derivedEntryId, row.entryType, row.status, row.startEventId,
            row.endEventId, row.sourceEventIds, row.startTimeEpochMillis,
            localTime(row.startTimeEpochMillis), row.endTimeEpochMillis,
            row.endTimeEpochMillis?.let(::localTime), row.durationMillis, row.diagnosticNote,
            row.startGpsLatitude, row.startGpsLongitude, row.startGpsAccuracyMeters,
            row.startPrimaryLocationKey, row.endGpsLatitude, row.endGpsLongitude,
            row.endGpsAccuracyMeters, row.endPrimaryLocationKey, row.derivationVersion,
            row.derivedAtEpochMillis,
        )
    })

    /**
     * Both start and end times are converted unconditionally, so every journey exported here
     * carries an end time.
     */
    private fun smartJourneyCsv(rows: List<SmartJourneyEntity>): ByteArray = CsvEncoder.encode(listOf(
        "run_id", "journey_id", "source_fingerprint", "activity_date", "start_epoch_millis",
        "start_local_time", "end_epoch_millis", "end_local_time", "start_location_name",
        "end_location_name", "assessment", "assessment_reason", "timing_context",
        "out_of_hours_label", "ruleset_id", "ruleset_version", "config_snapshot_hash",
        "derived_epoch_millis",
    ), rows.map { row ->
        listOf(
            row.runId, row.smartJourneyId, row.sourceFingerprint, row.activityReportingDate,
            row.startTimeEpochMillis, localTime(row.startTimeEpochMillis), row.endTimeEpochMillis,
            localTime(row.endTimeEpochMillis), row.startLocationName,
            row.finalLocationName, row.assessment, row.assessmentReason, row.timingContext,
            row.outOfHoursEvidenceLabel, row.rulesetId, row.rulesetVersion,
            row.configSnapshotHash, row.derivedAtEpochMillis,
        )
    })

    /**
     * Runs are sorted by publish time, with runId breaking ties, so runs published in the same
     * millisecond still come out in a fixed order. The other writers keep the order they are
     * given.
     */
    private fun derivationRunsCsv(rows: List<DerivationRunEntity>): ByteArray = CsvEncoder.encode(listOf(
        "run_id", "published_epoch_millis", "scope_kind", "scope_start_epoch_millis",
        "scope_end_exclusive_epoch_millis", "ruleset_id", "ruleset_version", "config_snapshot_hash",
        "matching_snapshot_fingerprint", "active_package_snapshot", "personal_dataset_snapshot",
    ), rows.sortedWith(compareBy<DerivationRunEntity> { it.publishedAtEpochMillis }.thenBy { it.runId }).map { row ->
        listOf(
            row.runId, row.publishedAtEpochMillis, row.scopeKind, row.scopeStartEpochMillis,
            row.scopeEndExclusiveEpochMillis, row.rulesetId, row.rulesetVersion,
            row.configSnapshotHash, row.matchingSnapshotFingerprint, row.activePackageSnapshot,
            row.personalDatasetSnapshot,
        )
    })

    private fun mileageReportsCsv(
        reports: List<MileageReportEntity>,
        vehicle: VehicleEntity,
        readings: Map<String, OdometerReadingEntity>,
        states: List<MileageActivityStateEntity>,
    ): ByteArray = CsvEncoder.encode(listOf(
        "vehicle_id", "vehicle_name", "registration", "mileage_report_id", "mileage_day",
        "window_start_epoch_millis", "window_end_exclusive_epoch_millis", "previous_reading_date",
        "start_odometer_miles", "end_odometer_miles", "miles_total", "multi_day_warning",
        "report_note", "reviewed_epoch_millis", "activity_comparison_status",
        "new_activity_warning", "revised_activity_warning", "unresolved_evidence_count",
    ), reports.map { report ->
        val previous = requireNotNull(readings[report.previousReadingId])
        // A report whose previous or closing reading is absent from the map throws
        // IllegalArgumentException, which aborts the whole file, not just that row.
        val closing = requireNotNull(readings[report.closingReadingId])
        // LocalDate.parse expects ISO yyyy-MM-dd and throws DateTimeParseException on any other
        // form.
        val day = LocalDate.parse(report.accountingDate)
        // The window end is exclusive, so a window's end millis equals the next day's start
        // millis.
        val window = MileageAccountingDayPolicy.windowFor(day)
        // Only the first matching state is used. When a report has no state, the four comparison
        // columns are written as null rather than failing.
        val state = states.firstOrNull { it.mileageReportId == report.mileageReportId }
        // For example, readings of 12345 and 12389 miles give a miles_total of 44. With the
        // previous reading on the 3rd, a closing reading on the 5th sets multi_day_warning (4th >
        // 3rd) but one on the 4th does not (3rd > 3rd is false).
        listOf(
            vehicle.vehicleId, displayName(vehicle), vehicle.registration, report.mileageReportId,
            report.accountingDate, window.start.toEpochMilli(), window.endExclusive.toEpochMilli(),
            previous.accountingDate, previous.odometerMiles, closing.odometerMiles,
            closing.odometerMiles - previous.odometerMiles,
            // True when the readings are more than one day apart.
            LocalDate.parse(closing.accountingDate).minusDays(1) >
                LocalDate.parse(previous.accountingDate),
            report.note, report.journeyReviewedAtEpochMillis, state?.comparisonStatus,
            state?.hasNewActivity, state?.hasRevisedActivity, state?.unresolvedEvidenceCount,
        )
    })

}
