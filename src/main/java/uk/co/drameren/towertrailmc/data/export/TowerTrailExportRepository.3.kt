package uk.co.drameren.towertrailmc.data.export

import androidx.room.withTransaction
import java.time.Instant
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity
import uk.co.drameren.towertrailmc.domain.export.ExportArchiveBuilder
import uk.co.drameren.towertrailmc.domain.export.ExportArtifact
import uk.co.drameren.towertrailmc.domain.export.ExportFile
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.time.ActivityDiagnosticDayPolicy

class TowerTrailExportRepository(
    private val activityDatabase: ActivityDatabase,
) {
    private fun confirmation(warnings: List<String>): ExportPreparation.ConfirmationRequired =
        ExportPreparation.ConfirmationRequired(
            warnings.joinToString("; ") + ". Existing Mileage data is preserved. Cancel to review it, or deliberately proceed with the current frozen report contents."
        )

    private fun reviewWarnings(
        refreshFailures: Int,
        states: List<MileageActivityStateEntity>,
        pending: Int
    ): List<String> {
        // NOT_CHECKED is counted together with UNAVAILABLE.
        val unavailable = states.count {
            it.comparisonStatus == "UNAVAILABLE" || it.comparisonStatus == "NOT_CHECKED"
        }
        // Returns an empty list when all three counts are zero.
        return buildList {
            if (refreshFailures > 0) add("$refreshFailures Activity comparison(s) failed")
            if (unavailable > 0) add("$unavailable report comparison(s) are unavailable")
            if (pending > 0) add("$pending new or revised Activity item(s) are unresolved")
        }
    }

    private suspend fun activityContent(request: ExportRequest): ActivityExportContent {
        // The range runs from the start of fromDate's activity day to the exclusive end of
        // toDate's, as ActivityDiagnosticDayPolicy defines them, not calendar midnight.
        val activityStart = ActivityDiagnosticDayPolicy.windowFor(request.fromDate).start.toEpochMilli()
        val activityEnd = ActivityDiagnosticDayPolicy.windowFor(request.toDate).endExclusive.toEpochMilli()
        // One transaction loads every row set, so raw rows, stops, journeys, evidence and runs all
        // come from the same database state.
        val rows = activityDatabase.withTransaction { loadActivityRows(activityStart, activityEnd) }
        val rawByDate = rows.raw.groupBy { it.eventTimeEpochMillis.toActivityContentDate() }
        val travelStopsByDate = rows.travelStops.groupBy { it.startTimeEpochMillis.toActivityContentDate() }
        val journeysByDate = rows.journeys.groupBy { it.startTimeEpochMillis.toActivityContentDate() }
        // Only raw, travel-stop and journey rows count as data. Evidence or derivation runs alone
        // leave this false.
        val hasData = rows.raw.isNotEmpty() || rows.travelStops.isNotEmpty() || rows.journeys.isNotEmpty()
        val evidenceByEvent = rows.evidence.groupBy { it.eventId }
        // Every date in the range gets all three per-day files, with empty lists for quiet days.
        // derivation-runs.csv is added once for the whole range.
        val activityFiles =
            datesBetween(request.fromDate, request.toDate).flatMap { date ->
                listOf(
                    ExportFile(
                        "$date/raw-activity-transitions.csv",
                        activityRawCsv(rawByDate[date].orEmpty(), evidenceByEvent)
                    ),
                    ExportFile("$date/travel-stop.csv", travelStopCsv(travelStopsByDate[date].orEmpty())),
                    ExportFile("$date/smart-journeys.csv", smartJourneyCsv(journeysByDate[date].orEmpty()))
                )
            } + ExportFile("derivation-runs.csv", derivationRunsCsv(rows.runs))
        // Blank snapshots are dropped and duplicates collapsed, keeping the order of first
        // appearance.
        val snapshots = rows.runs
            .map { it.activePackageSnapshot }
            .filter { it.isNotBlank() }
            .distinct()
        return ActivityExportContent(activityFiles, snapshots, hasData)
    }

    private fun Long.toActivityContentDate() =
        ActivityDiagnosticDayPolicy.dateFor(Instant.ofEpochMilli(this))

    private suspend fun activityExport(request: ExportRequest): ExportArtifact {
        val content = activityContent(request)
        // Throws rather than producing an archive with only empty CSVs.
        if (!content.hasData)
            throw IllegalArgumentException("There is no Activity evidence in the selected range.")
        return ExportArchiveBuilder.build(
            request = request,
            filename = "${request.product.fileStem}-${request.fromDate}-${request.toDate}.zip",
            files = content.files,
            metadata = mapOf(
                "day_boundary" to "05:00 Europe/London",
                "derived_package_snapshots" to content.packageSnapshots.joinToString("\n---\n"),
                "raw_gps_included" to "true",
                "vehicle_assignment_included" to "false"
            ),
            warnings = listOf("This export contains sensitive Activity, location names, and recorded GPS coordinates.", "It does not contain complete Location Packages, Personal datasets, keys, or protected reference coordinates.")
        )
    }
}
