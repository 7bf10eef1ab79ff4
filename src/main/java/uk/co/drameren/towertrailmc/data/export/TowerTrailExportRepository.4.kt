package uk.co.drameren.towertrailmc.data.export

import androidx.room.withTransaction
import uk.co.drameren.towertrailmc.data.mileage.MileageDao
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest

class TowerTrailExportRepository(
    private val mileageDatabase: MileageDatabase,
    private val mileageDao: MileageDao
) {
    // Gathers all mileage export rows for one vehicle inside a single database transaction.
    private suspend fun mileageExportRows(
        request: ExportRequest,
        vehicleId: String,
        from: String,
        to: String
    ): MileageExportRows = mileageDatabase.withTransaction {
        // If the vehicle was deleted, requireNotNull throws IllegalArgumentException and no other
        // query runs. Readings cover the vehicle's whole history rather than the from–to range.
        // pendingCandidateCount is always queried, whatever the product.
        MileageExportRows(
            vehicle = requireNotNull(mileageDao.vehicleById(vehicleId)) { "The selected vehicle no longer exists." },
            reports = mileageDao.reportsForExport(vehicleId, from, to),
            readings = mileageDao.readingsForVehicle(vehicleId),
            activityStates = mileageDao.activityStatesForExport(vehicleId, from, to),
            copiedJourneys = mileageDao.copiedJourneysForExport(vehicleId, from, to),
            manualJourneys = mileageDao.manualJourneysForExport(vehicleId, from, to),
            memberships = mileageDao.membersForExport(vehicleId, from, to),
            auditRows = when (request.product) {
                // Audit tables are read only for MILEAGE_AUDIT. Every other product gets null
                // auditRows and skips those four queries.
                ExportProduct.MILEAGE_AUDIT -> AuditRows(
                    checkpoints = mileageDao.checkpointsForExport(vehicleId, from, to),
                    candidates = mileageDao.candidatesForExport(vehicleId, from, to),
                    overlaps = mileageDao.overlapsForExport(vehicleId, from, to),
                    relationships = mileageDao.linksForExport(vehicleId, from, to)
                )
                else -> null
            },
            pendingCandidateCount = mileageDao.pendingCandidateCount(vehicleId, from, to)
        )
    }
}
