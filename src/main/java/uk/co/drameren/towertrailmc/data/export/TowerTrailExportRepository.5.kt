package uk.co.drameren.towertrailmc.data.export

import uk.co.drameren.towertrailmc.domain.export.ExportArchiveBuilder
import uk.co.drameren.towertrailmc.domain.export.ExportArtifact
import uk.co.drameren.towertrailmc.domain.export.ExportFile
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest

class TowerTrailExportRepository {
    private suspend fun mileageExport(
        request: ExportRequest,
        rows: MileageExportRows,
        warnings: List<String>
    ): ExportArtifact {
        // An empty list stays empty, so the extra sentence only appears when there is already at
        // least one unresolved review warning.
        val reviewWarnings =
            if (warnings.isEmpty()) warnings else warnings + "Export deliberately proceeded with unresolved Activity review state."
        val vehicle = rows.vehicle
        val reports = rows.reports
        // If two rows share a readingId, associateBy keeps the last one.
        val readings = rows.readingRows.associateBy { it.readingId }
        val activityStates = rows.states
        val allCopied = rows.allCopied
        val allManual = rows.allManual
        val allMembers = rows.allMembers
        val audit = rows.audit
        // Throws IllegalArgumentException when the range has no reports and no audit. An audit
        // alone lets an empty range through.
        require(reports.isNotEmpty() || audit != null) { "No mileage reports in this date range" }
        val includedCopied = allCopied.filter { it.reviewState == "INCLUDED" }
        val includedManual = allManual.filter { it.reviewState == "INCLUDED" }
        // The simple journey list always holds only the included journeys.
        val simpleJourneysCsv =
            simpleJourneysCsv(reports, readings, includedCopied, includedManual, allMembers)
        // This product returns one bare CSV rather than a zip. The list was built first because
        // the zip branches below reuse the same bytes.
        if (request.product == ExportProduct.SIMPLE_JOURNEY) {
            return ExportArtifact(
                "${request.product.fileStem}-${safeFilePart(vehicle.registration)}-${request.fromDate}-${request.toDate}.csv",
                "text/csv",
                simpleJourneysCsv
            )
        }
        // Only the standard product drops ignored journeys. The other zip products keep every
        // copied and manual journey so that ignored ones can still be explained.
        val copied = if (request.product == ExportProduct.STANDARD_MILEAGE) includedCopied else allCopied
        val manual = if (request.product == ExportProduct.STANDARD_MILEAGE) includedManual else allManual

        val files = buildList {
            add(ExportFile("mileage-reports.csv", mileageReportsCsv(reports, vehicle, readings, activityStates)))
            // The same content is named by product, because the standard export holds included
            // journeys only.
            add(ExportFile(if (request.product == ExportProduct.STANDARD_MILEAGE) "included-journeys.csv" else "copied-journeys.csv", copiedJourneysCsv(copied)))
            add(ExportFile("manual-journeys.csv", manualJourneysCsv(manual)))
            add(ExportFile("simple-journeys.csv", simpleJourneysCsv))
            // The review and audit files are written only when audit data exists. Without it the
            // zip has just the four mileage files.
            audit?.let { value ->
                add(ExportFile("activity-review-state.csv", activityStatesCsv(activityStates)))
                add(ExportFile("review-checkpoints.csv", checkpointsCsv(value.checkpoints)))
                add(ExportFile("review-candidates.csv", candidatesCsv(value.candidates)))
                add(ExportFile("candidate-overlaps.csv", overlapsCsv(value.overlaps)))
                add(ExportFile("snapshot-revisions.csv", revisionLinksCsv(value.revisionLinks)))
                add(ExportFile("copied-journey-members.csv", copiedMembersCsv(allMembers)))
            }
        }.toMutableList()
        // Blank snapshots are dropped and repeats are merged before joining. Two distinct
        // snapshots A and B become "A\n---\nB".
        val packageSnapshots =
            allCopied.map { it.activePackageSnapshot }.filter { it.isNotBlank() }.distinct()

        if (request.product == ExportProduct.MILEAGE_AUDIT) {
            val activity = activityContent(request)
            // This check is stricter than the earlier one. With no reports, an audit alone is not
            // enough here; Activity data must be present.
            require(reports.isNotEmpty() || activity.hasData) { "No mileage or Activity data in this date range." }
            // The prefixes keep mileage and Activity files in separate folders, so files with the
            // same name in each set cannot collide in the zip.
            val combined = files.map { it.copy(path = "mileage/${it.path}") } +
                    activity.files.map { it.copy(path = "phone-user-activity-evidence/${it.path}") }
            val help = buildString {
                appendLine("# Full app data export")
                appendLine("")
                appendLine("Mileage vehicle: ${displayName(vehicle)} (${vehicle.registration}).")
                appendLine("Selected dates: ${request.fromDate} to ${request.toDate}.")
                appendLine("Mileage days run from 08:00 to 08:00 the following day in Europe/London.")
                appendLine("Activity tracker — whole app uses 05:00 to 05:00 diagnostic days. This phone-user evidence is not automatically assigned to the selected vehicle.")
                appendLine("")
                if (reports.isEmpty()) appendLine("No Mileage reports exist in this range. Mileage files contain headers only.")
                if (!activity.hasData) appendLine("No Activity evidence exists in this range. Activity files contain headers only.")
                appendLine("Mileage is the authoritative odometer difference. Repeated report mileage on simple journey rows is NOT per-journey mileage and must not be summed.")
                appendLine("Included journeys form the normal deliverable. Ignored journeys remain in the audit for explanation and restoration.")
                appendLine("Raw transitions and captured GPS are recorded evidence. Travel/Stop, Smart Journeys and classifications are derived interpretations. Notes and annotations are user decisions.")
                appendLine("Protected location databases, company packages and keys are excluded. This archive is not a restorable app backup.")
                appendLine("")
                appendLine("## Files")
                appendLine("")
                appendLine("- manifest.json: format, scope, creation metadata and SHA-256 file checksums. Checksums detect corruption; they are not digital signatures.")
                // export-help.md is listed by hand because it is added after this listing and is
                // not in combined.
                appendLine("- export-help.md: this guide.")
                combined.forEach {
                    // Purposes are looked up by the bare file name, with the folder prefix
                    // removed.
                    appendLine("- ${it.path}: ${exportFilePurpose(it.path.substringAfterLast('/'))}")
                }
            }
            return ExportArchiveBuilder.build(
                request,
                "towertrail-full-app-data-${safeFilePart(vehicle.registration)}-${request.fromDate}-${request.toDate}.zip",
                combined + ExportFile("export-help.md", help.encodeToByteArray()),
                mapOf(
                    "vehicle_name" to displayName(vehicle),
                    "vehicle_registration" to vehicle.registration,
                    "mileage_day_boundary" to "08:00 Europe/London",
                    "activity_day_boundary" to "05:00 Europe/London",
                    "activity_scope" to "Activity tracker — whole app",
                    "source_package_snapshots" to packageSnapshots.joinToString("\n---\n"),
                    "derived_package_snapshots" to activity.packageSnapshots.joinToString("\n---\n"),
                    "ignored_journeys_included" to "true",
                    "raw_activity_included" to "true"
                ),
                reviewWarnings + "Contains sensitive journey, location and GPS evidence."
            )
        }

        // In the non-audit zip the manifest records one 08:00 day boundary and marks ignored
        // journeys and raw Activity as absent.
        return ExportArchiveBuilder.build(
            request,
            "${request.product.fileStem}-${safeFilePart(vehicle.registration)}-${request.fromDate}-${request.toDate}.zip",
            files,
            mapOf(
                "vehicle_name" to displayName(vehicle),
                "vehicle_registration" to vehicle.registration,
                "day_boundary" to "08:00 Europe/London",
                "source_package_snapshots" to packageSnapshots.joinToString("\n---\n"),
                "ignored_journeys_included" to "false",
                "raw_activity_included" to "false"
            ),
            reviewWarnings + listOf(
                "This export may contain sensitive mileage, journey, and location information.",
                "It does not contain raw Activity history, complete Location Packages, Personal datasets, keys, or protected reference coordinates."
            )
        )
    }
}
