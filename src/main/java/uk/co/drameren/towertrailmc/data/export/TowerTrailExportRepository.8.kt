package uk.co.drameren.towertrailmc.data.export

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationEvidenceEntity
import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity
import uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity
import uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateOverlapEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity
import uk.co.drameren.towertrailmc.data.mileage.SnapshotRevisionLinkEntity
import uk.co.drameren.towertrailmc.data.mileage.VehicleEntity
import uk.co.drameren.towertrailmc.domain.export.CsvEncoder
import uk.co.drameren.towertrailmc.domain.export.ExportFile
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

class TowerTrailExportRepository {
    private data class ActivityExportContent(
        val files: List<ExportFile>,
        val packageSnapshots: List<String>,
        val hasData: Boolean
    )

    internal data class ActivityExportRows(
        val raw: List<RawActivityTransitionEntity>,
        val evidence: List<ActivityLocationEvidenceEntity>,
        val travelStops: List<TravelStopEntryEntity>,
        val journeys: List<SmartJourneyEntity>,
        val runs: List<DerivationRunEntity>
    )

    private fun candidatesCsv(rows: List<ActivityReviewCandidateEntity>): ByteArray =
        CsvEncoder.encode(
            listOf(
                "review_candidate_id", "mileage_report_id", "candidate_identity", "source_journey_id",
                "source_fingerprint", "kind", "decision", "change_reason", "detected_epoch_millis",
                "decided_epoch_millis", "last_seen_checkpoint_id", "is_current", "activity_generation_id",
                "candidate_set_fingerprint", "start_epoch_millis", "end_epoch_millis", "start_location_name",
                "end_location_name", "assessment", "assessment_reason"
            ),
            rows.map {
                /**
                 * Must match the header list above, 20 columns in the same order. Note that
                 * end_location_name is read from finalLocationName and source_journey_id from
                 * sourceSmartJourneyId.
                 */
                listOf(
                    it.reviewCandidateId, it.mileageReportId, it.candidateIdentity, it.sourceSmartJourneyId,
                    it.sourceFingerprint, it.kind, it.decision, it.changeReason, it.detectedAtEpochMillis,
                    it.decidedAtEpochMillis, it.lastSeenCheckpointId, it.isCurrent, it.activityGenerationId,
                    it.candidateSetFingerprint, it.startTimeEpochMillis, it.endTimeEpochMillis,
                    it.startLocationName, it.finalLocationName, it.assessment, it.assessmentReason
                )
            }
        )

    private fun overlapsCsv(rows: List<ActivityReviewCandidateOverlapEntity>): ByteArray =
        CsvEncoder.encode(
            listOf("review_candidate_id", "historical_copied_journey_id"),
            rows.map { listOf(it.reviewCandidateId, it.historicalCopiedJourneyId) }
        )

    private fun revisionLinksCsv(rows: List<SnapshotRevisionLinkEntity>): ByteArray =
        CsvEncoder.encode(
            listOf("revised_snapshot_id", "historical_snapshot_id"),
            rows.map { listOf(it.revisedSnapshotId, it.historicalSnapshotId) }
        )

    private fun copiedMembersCsv(rows: List<CopiedJourneyMemberEntity>): ByteArray =
        CsvEncoder.encode(
            listOf(
                "copied_journey_id", "derived_entry_id", "entry_type", "sequence_index", "status",
                "start_event_id", "end_event_id", "source_event_ids", "start_epoch_millis", "end_epoch_millis",
                "diagnostic_note",
                "start_gps_latitude", "start_gps_longitude", "start_gps_accuracy_meters",
                "end_gps_latitude", "end_gps_longitude", "end_gps_accuracy_meters", "derivation_version"
            ),
            rows.map {
                // Must match the 18 headers above in order.
                listOf(
                    it.copiedJourneyId, it.derivedEntryId, it.entryType, it.sequenceIndex, it.status,
                    it.startEventId, it.endEventId, it.sourceEventIds, it.startTimeEpochMillis, it.endTimeEpochMillis,
                    it.diagnosticNote, it.startGpsLatitude, it.startGpsLongitude, it.startGpsAccuracyMeters,
                    it.endGpsLatitude, it.endGpsLongitude, it.endGpsAccuracyMeters, it.derivationVersion
                )
            }
        )

    /**
     * ZonedDateTime text carries the offset and the zone id, so the offset in the output moves
     * between +00:00 and +01:00 with UK daylight saving.
     */
    private fun localTime(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).atZone(LONDON_ZONE).toString()

    // Inclusive range of days from `from` to `to`.
    private fun datesBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
        val result = mutableListOf<LocalDate>()
        var date = from
        // If from is after to, the loop never runs and the list is empty.
        while (!date.isAfter(to)) {
            result.add(date)
            date = date.plusDays(1)
        }
        return result
    }

    /**
     * Runs of anything outside a-z and 0-9, including non-ASCII letters, collapse to one hyphen,
     * and edge hyphens are trimmed. For example, "Van #2 (Blue)" gives "van-2-blue". Input with no
     * such characters becomes "vehicle".
     */
    private fun safeFilePart(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "vehicle" }

    /**
     * Null, empty and whitespace-only names all become "Unknown location". Other names are
     * trimmed.
     */
    private fun String?.locationName(): String = this?.trim()?.ifBlank { null } ?: "Unknown location"

    /**
     * If either coordinate is missing, the whole pair is reported as unknown.
     */
    private fun coordinateOrUnknown(latitude: Double?, longitude: Double?): String =
        if (latitude == null || longitude == null) "Unknown location" else "$latitude,$longitude"

    // Prefers the frozen postcode, then the frozen coordinates, then the given ones.
    private fun frozenPostcodeOrCoordinate(details: EndpointDetails?, latitude: Double?, longitude: Double?): String =
        details?.postcode?.ifBlank { null } ?: coordinateOrUnknown(details?.latitude ?: latitude, details?.longitude ?: longitude)

    /**
     * Column order here must stay in step with endpointValues.
     */
    private fun endpointHeaders(prefix: String) = listOf(
        "${prefix}_name", "${prefix}_postcode", "${prefix}_reference_latitude", "${prefix}_reference_longitude",
        "${prefix}_location_type", "${prefix}_role", "${prefix}_gate_radius_metres", "${prefix}_external_id",
        "${prefix}_stable_key", "${prefix}_ownership", "${prefix}_source_version", "${prefix}_source_hash",
        "${prefix}_source_flag"
    )

    /**
     * Must match endpointHeaders in order and count (13). A null details still yields 13 nulls, so
     * every row keeps the same width.
     */
    private fun endpointValues(value: EndpointDetails?) = listOf(
        value?.name, value?.postcode, value?.latitude, value?.longitude, value?.locationType, value?.role,
        value?.gateRadiusMeters, value?.externalId, value?.stableKey, value?.ownership, value?.sourceVersion,
        value?.sourceHash, value?.sourceFlag
    )

    /**
     * A blank nickname falls back to the registration.
     */
    private fun VehicleEntity.displayName(): String = nickname?.ifBlank { null } ?: registration

    companion object {
        private val LONDON_ZONE = ZoneId.of("Europe/London")
    }
}
