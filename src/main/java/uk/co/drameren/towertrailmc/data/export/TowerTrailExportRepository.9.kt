package uk.co.drameren.towertrailmc.data.export

import java.time.ZoneId
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateOverlapEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCheckpointEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity
import uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageReportEntity
import uk.co.drameren.towertrailmc.data.mileage.OdometerReadingEntity
import uk.co.drameren.towertrailmc.data.mileage.SnapshotRevisionLinkEntity
import uk.co.drameren.towertrailmc.data.mileage.VehicleEntity

class TowerTrailExportRepository {

    /**
     * The four audit lists are kept together so they are either all present or all absent as one
     * unit.
     */
    private data class AuditRows(
        val checkpoints: List<ActivityReviewCheckpointEntity>,
        val candidates: List<ActivityReviewCandidateEntity>,
        val overlaps: List<ActivityReviewCandidateOverlapEntity>,
        val revisionLinks: List<SnapshotRevisionLinkEntity>
    )

    /**
     * All rows for one vehicle. Audit is nullable, so consumers must handle an export that has no
     * audit rows at all.
     */
    private data class MileageExportRows(
        val vehicle: VehicleEntity,
        val reports: List<MileageReportEntity>,
        val readings: List<OdometerReadingEntity>,
        val states: List<MileageActivityStateEntity>,
        val copied: List<CopiedJourneyEntity>,
        val manual: List<ManualJourneyEntity>,
        val members: List<CopiedJourneyMemberEntity>,
        val audit: AuditRows?,
        val pendingCount: Int
    )

    private data class SimpleJourneyRow(
        val report: MileageReportEntity,
        val sortTime: Long,
        val id: String,
        val startName: String,
        val startPostcodeOrGps: String,
        val endName: String,
        val endPostcodeOrGps: String
    )

    private companion object {
        /**
         * A region ID rather than a fixed offset, so times follow British Summer Time: UTC+0 in
         * winter and UTC+1 in summer. The same clock time can map to instants an hour apart
         * depending on the season.
         */
        val LONDON_ZONE: ZoneId = ZoneId.of("Europe/London")
    }

}
