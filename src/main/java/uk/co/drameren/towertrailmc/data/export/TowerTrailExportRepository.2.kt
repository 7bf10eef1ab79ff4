package uk.co.drameren.towertrailmc.data.export

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.data.mileage.MileageDao
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult

class TowerTrailExportRepository(
    private val mileageDatabase: MileageDatabase,
    private val mileageRepository: RoomMileageRepository,
    private val locationLookup: suspend () -> List<LocationReference>,
) {
    private val mileageDao: MileageDao = mileageDatabase.mileageDao()

    /*
     * Optionally refreshes activity comparisons, asks for confirmation while review warnings
     * remain (unless warnings are allowed), then freezes historical endpoints and builds the export.
     */
    private suspend fun prepareMileage(
        request: ExportRequest,
        refreshComparisons: Boolean,
        allowWarnings: Boolean,
    ): ExportPreparation {
        val vehicleId = requireNotNull(request.vehicleId)
        val from = request.fromDate.toString()
        val to = request.toDate.toString()
        val reports = mileageDao.reportsForExport(vehicleId, from, to)
        // An empty range is allowed only for MILEAGE_AUDIT; any other product throws.
        require(reports.isNotEmpty() || request.product == ExportProduct.MILEAGE_AUDIT) { "No mileage reports in this date range" }
        var refreshFailures = 0
        // Failed refreshes are counted, not thrown, and surface as review warnings.
        if (refreshComparisons) reports.forEach { if (mileageRepository.compareActivityForReport(it.mileageReportId) !is MileageWriteResult.Success) refreshFailures++ }
        // The provisional check runs before freezing, so a caller who declines the confirmation
        // leaves endpoints unfrozen. It only runs while some endpoint is still unfrozen.
        if (!allowWarnings && mileageDao.hasUnfrozenEndpoints()) {
            // Both reads share one transaction, so the activity states and the pending count
            // reflect the same snapshot.
            val provisionalWarnings = mileageDatabase.withTransaction { reviewWarnings(refreshFailures, mileageDao.activityStatesForExport(vehicleId, from, to), mileageDao.pendingCandidateCount(vehicleId, from, to)) }
            if (provisionalWarnings.isNotEmpty()) return confirmation(provisionalWarnings)
        }
        mileageRepository.freezeHistoricalEndpointsUsing(locationLookup)
        val rows = mileageExportRows(request, vehicleId, from, to)
        // Warnings are recomputed from the post-freeze rows, since freezing can change what the
        // provisional check saw.
        val warnings = reviewWarnings(refreshFailures, rows.states, rows.pendingCount)
        if (warnings.isNotEmpty() && !allowWarnings) return confirmation(warnings)
        return ExportPreparation.Ready(mileageExport(request, rows, warnings))
    }
}
