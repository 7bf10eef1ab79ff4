/*
 * Builds export artifacts from two Room databases: a per-day Activity evidence archive, and
 * mileage exports that are either one simple-journey CSV or a .zip archive of CSV files, which for
 * the full audit also holds the Activity files. prepare is the single entry point. It routes by
 * product and turns exceptions into Failure results, but lets cancellation propagate. The mileage
 * path runs in a fixed order: an optional comparison refresh through RoomMileageRepository, a
 * warning check, freezing of historical endpoints, a transactional read of every table, then CSV
 * encoding and archiving through ExportArchiveBuilder. Each CSV writer maps entity rows to value
 * lists whose order must match its header list. Times are written both as epoch millis and as
 * Europe/London local strings, and the two day policies decide which day each row belongs to.
 */
package uk.co.drameren.towertrailmc.data.export

import androidx.room.withTransaction
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationEvidenceEntity
import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity
import uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity
import uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateOverlapEntity
import uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCheckpointEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity
import uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.data.mileage.MileageReportEntity
import uk.co.drameren.towertrailmc.data.mileage.OdometerReadingEntity
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository
import uk.co.drameren.towertrailmc.data.mileage.SnapshotRevisionLinkEntity
import uk.co.drameren.towertrailmc.data.mileage.VehicleEntity
import uk.co.drameren.towertrailmc.domain.activity.ActivityRecognitionCodes
import uk.co.drameren.towertrailmc.domain.export.CsvEncoder
import uk.co.drameren.towertrailmc.domain.export.ExportArchiveBuilder
import uk.co.drameren.towertrailmc.domain.export.ExportArtifact
import uk.co.drameren.towertrailmc.domain.export.ExportFile
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.time.ActivityDiagnosticDayPolicy
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

/**
 * Prepares exports, sending each request down the activity or mileage path.
 */
class TowerTrailExportRepository(
    private val activityDatabase: ActivityDatabase,
    private val mileageDatabase: MileageDatabase,
    private val mileageRepository: RoomMileageRepository,
    private val locationLookup: suspend () -> List<LocationReference> = ::emptyLocationList,
) {
    /**
     * Derivation DAO taken once at construction. It is internal rather than private, so other code
     * in the same module can reach it, unlike the mileage DAO below.
     */
    internal val activityDao = activityDatabase.derivationDao()
    /**
     * Single mileage DAO used for every mileage query here. Reads that must agree with each other
     * are grouped with mileageDatabase.withTransaction.
     */
    private val mileageDao = mileageDatabase.mileageDao()

    /**
     * Returns Ready with an artifact, ConfirmationRequired when mileage review warnings remain and
     * allowWarnings is false, or Failure with a message. refreshComparisons decides whether each
     * report's Activity comparison is rerun first. allowWarnings lets the caller go ahead after
     * the user has seen the confirmation text.
     */
    suspend fun prepare(
        request: ExportRequest,
        refreshComparisons: Boolean = true,
        allowWarnings: Boolean = false,
    ): ExportPreparation {
        // The catch order matters: java.util.concurrent.CancellationException extends
        // IllegalStateException. If the generic Exception clause came first, a cancelled coroutine
        // would be reported as a Failure instead of being cancelled.
        return try {
            // The when is used as an expression with no else branch, so it must cover every
            // ExportProduct value; a new product will not compile until it is given a path here.
            when (request.product) {
                ExportProduct.ACTIVITY_EVIDENCE -> {
                    ExportPreparation.Ready(activityExport(request))
                }

                // All three mileage products share one path. They differ only later, in
                // mileageExport, in which rows and files they include.
                ExportProduct.SIMPLE_JOURNEY,
                ExportProduct.STANDARD_MILEAGE,
                ExportProduct.MILEAGE_AUDIT,
                    -> prepareMileage(request, refreshComparisons, allowWarnings)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown untouched so the caller's coroutine scope sees the cancellation.
            throw cancelled
        } catch (invalid: IllegalArgumentException) {
            // require and requireNotNull throw IllegalArgumentException, so messages such as "No
            // mileage reports in this date range" or "The selected vehicle no longer exists."
            // reach the user here. A requireNotNull without a message supplies the standard Kotlin
            // text, so the fallback below is not used for it.
            ExportPreparation.Failure(invalid.message ?: "The export request is invalid.")
        } catch (failure: Exception) {
            // Everything else ends here, for example the IllegalStateException from error() in
            // exportFilePurpose or a date parse failure in mileageReportsCsv. The exception's
            // message is used, or the generic fallback when it has none.
            ExportPreparation.Failure(failure.message ?: "The export could not be prepared.")
        }
    }

    /*
     * Optionally refreshes activity comparisons, asks for confirmation while review warnings
     * remain (unless warnings are allowed), then freezes historical endpoints and builds the export.
     */
    private suspend fun prepareMileage(
        request: ExportRequest,
        refreshComparisons: Boolean,
        allowWarnings: Boolean,
    ): ExportPreparation {
        // A missing vehicleId throws IllegalArgumentException and ends as a Failure. The request
        // dates are passed to the DAO as LocalDate.toString() text in yyyy-MM-dd form.
        val vehicleId = requireNotNull(request.vehicleId)
        val from = request.fromDate.toString()
        val to = request.toDate.toString()
        // This first read only decides whether the export may start and which reports to refresh.
        // The rows actually exported are read again after freezing.
        val reports = mileageDao.reportsForExport(vehicleId, from, to)
        // The full audit may go on with no reports, because it can still export Activity data for
        // the range. The other two mileage products fail here.
        require(reports.isNotEmpty() || request.product == ExportProduct.MILEAGE_AUDIT) { "No mileage reports in this date range" }
        var refreshFailures = 0
        // Each report whose refresh returns anything other than MileageWriteResult.Success adds
        // one to the count, and the loop carries on with the remaining reports. Three reports with
        // one failure give refreshFailures = 1 and the warning "1 Activity comparison(s) failed".
        if (refreshComparisons) reports.forEach { if (mileageRepository.compareActivityForReport(it.mileageReportId) !is MileageWriteResult.Success) refreshFailures++ }
        // This early check runs only while endpoints are still unfrozen and the caller has not
        // allowed warnings. It lets the user be asked before freezeHistoricalEndpointsUsing runs.
        // States and the pending count are read in one transaction so they agree with each other.
        if (!allowWarnings && mileageDao.hasUnfrozenEndpoints()) {
            val provisionalWarnings = mileageDatabase.withTransaction { reviewWarnings(refreshFailures, mileageDao.activityStatesForExport(vehicleId, from, to), mileageDao.pendingCandidateCount(vehicleId, from, to)) }
            if (provisionalWarnings.isNotEmpty()) return confirmation(provisionalWarnings)
        }
        // Freezing runs before the final read, so the exported rows reflect whatever it changed.
        // locationLookup is passed through unchanged and defaults to ::emptyLocationList.
        mileageRepository.freezeHistoricalEndpointsUsing(locationLookup)
        val rows = mileageExportRows(request, vehicleId, from, to)
        // Warnings are recomputed from the freshly read rows, because the states may differ from
        // the provisional check. When allowWarnings is true they do not stop the export but are
        // carried into the archive's warning list.
        val warnings = reviewWarnings(refreshFailures, rows.states, rows.pendingCount)
        if (warnings.isNotEmpty() && !allowWarnings) return confirmation(warnings)
        return ExportPreparation.Ready(mileageExport(request, rows, warnings))
    }

    /**
     * The warnings are joined with "; " and the guidance sentence is appended. Two warnings
     * produce "2 Activity comparison(s) failed; 1 report comparison(s) are unavailable. Existing
     * Mileage data is preserved. ..."
     */
    private fun confirmation(warnings: List<String>): ExportPreparation.ConfirmationRequired =
        ExportPreparation.ConfirmationRequired(
            warnings.joinToString("; ") + ". Existing Mileage data is preserved. Cancel to review it, or deliberately proceed with the current frozen report contents."
        )

    /**
     * Builds at most three messages in a fixed order: failed refreshes, reports whose
     * comparisonStatus is UNAVAILABLE or NOT_CHECKED, and the pending candidate count. An empty
     * list means no confirmation is needed. With refreshFailures 0, two NOT_CHECKED states and
     * pending 3, the result is ["2 report comparison(s) are unavailable", "3 new or revised
     * Activity item(s) are unresolved"].
     */
    private fun reviewWarnings(
        refreshFailures: Int,
        states: List<MileageActivityStateEntity>,
        pending: Int
    ): List<String> {
        val unavailable = states.count {
            it.comparisonStatus == "UNAVAILABLE" || it.comparisonStatus == "NOT_CHECKED"
        }
        return buildList {
            if (refreshFailures > 0) add("$refreshFailures Activity comparison(s) failed")
            if (unavailable > 0) add("$unavailable report comparison(s) are unavailable")
            if (pending > 0) add("$pending new or revised Activity item(s) are unresolved")
        }
    }

    /**
     * Reads every Activity row in the window and splits it by diagnostic date into three CSVs per
     * day, plus one derivation-runs file. Days with no rows still get header-only files, so a
     * two-day range always yields seven files. Both the Activity-only export and the full mileage
     * audit use this method.
     */
    private suspend fun activityContent(request: ExportRequest): ActivityExportContent {
        // The window runs from the start of fromDate's diagnostic day to the exclusive end of
        // toDate's day, both taken from ActivityDiagnosticDayPolicy. A one-date range therefore
        // covers one whole diagnostic day, not one calendar day.
        val activityStart = ActivityDiagnosticDayPolicy.windowFor(request.fromDate).start.toEpochMilli()
        val activityEnd = ActivityDiagnosticDayPolicy.windowFor(request.toDate).endExclusive.toEpochMilli()
        // loadActivityRows runs inside one transaction, so transitions, evidence, derived entries
        // and runs all come from the same database state.
        val rows = activityDatabase.withTransaction { loadActivityRows(activityStart, activityEnd) }
        // Rows are filed by the diagnostic date of their event or start time, using the same
        // policy as the window. With the 05:00 boundary stated in the export metadata, a
        // transition at 03:00 lands in the previous date's folder.
        val rawByDate = rows.raw.groupBy { it.eventTimeEpochMillis.toActivityContentDate() }
        val travelStopsByDate = rows.travelStops.groupBy { it.startTimeEpochMillis.toActivityContentDate() }
        val journeysByDate = rows.journeys.groupBy { it.startTimeEpochMillis.toActivityContentDate() }
        // Only transitions, travel/stop entries and journeys count as data. GPS evidence or
        // derivation runs on their own do not.
        val hasData = rows.raw.isNotEmpty() || rows.travelStops.isNotEmpty() || rows.journeys.isNotEmpty()
        // Evidence is grouped by eventId so that activityRawCsv can attach every GPS item to its
        // transition.
        val evidenceByEvent = rows.evidence.groupBy { it.eventId }
        // Paths take the form "<date>/<name>.csv", with the date from LocalDate.toString.
        // derivation-runs.csv sits at the root and holds every run read for the window, whatever
        // its date.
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
        // Blank snapshots are dropped and duplicates collapsed in first-seen order, so runs that
        // share a package snapshot list it once in the metadata.
        val snapshots = rows.runs
            .map { it.activePackageSnapshot }
            .filter { it.isNotBlank() }
            .distinct()
        return ActivityExportContent(activityFiles, snapshots, hasData)
    }

    /**
     * Converts an epoch-millis timestamp to its diagnostic date; used for the per-date grouping
     * above.
     */
    private fun Long.toActivityContentDate() =
        ActivityDiagnosticDayPolicy.dateFor(Instant.ofEpochMilli(this))

    /**
     * An empty range throws IllegalArgumentException, which prepare returns as a Failure with this
     * message. The archive is named "<fileStem>-<from>-<to>.zip". Package snapshots are joined
     * with a "---" separator line.
     */
    private suspend fun activityExport(request: ExportRequest): ExportArtifact {
        val content = activityContent(request)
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

    // Gathers all mileage export rows for one vehicle inside a single database transaction.
    private suspend fun mileageExportRows(
        request: ExportRequest,
        vehicleId: String,
        from: String,
        to: String
    ): MileageExportRows = mileageDatabase.withTransaction {
        // All reads share one transaction, so reports, readings, states and journeys describe one
        // consistent database state. Readings are not limited to the date range. Each report later
        // looks up its previous and closing reading by id in this list, and the export fails if
        // either is absent.
        MileageExportRows(
            vehicle = requireNotNull(mileageDao.vehicleById(vehicleId)) { "The selected vehicle no longer exists." },
            reports = mileageDao.reportsForExport(vehicleId, from, to),
            readings = mileageDao.readingsForVehicle(vehicleId),
            states = mileageDao.activityStatesForExport(vehicleId, from, to),
            copied = mileageDao.copiedJourneysForExport(vehicleId, from, to),
            manual = mileageDao.manualJourneysForExport(vehicleId, from, to),
            members = mileageDao.membersForExport(vehicleId, from, to),
            audit = when (request.product) {
                // Audit tables are read only for MILEAGE_AUDIT. Every other product gets null
                // audit and skips those four queries.
                ExportProduct.MILEAGE_AUDIT -> AuditRows(
                    checkpoints = mileageDao.checkpointsForExport(vehicleId, from, to),
                    candidates = mileageDao.candidatesForExport(vehicleId, from, to),
                    overlaps = mileageDao.overlapsForExport(vehicleId, from, to),
                    revisionLinks = mileageDao.linksForExport(vehicleId, from, to)
                )
                else -> null
            },
            pendingCount = mileageDao.pendingCandidateCount(vehicleId, from, to)
        )
    }

    /**
     * Turns the loaded rows into the artifact for the requested product. SIMPLE_JOURNEY gets a
     * bare CSV. STANDARD_MILEAGE gets an archive of the included journeys. MILEAGE_AUDIT gets
     * every review state, the audit tables and the Activity files under separate folders.
     */
    private suspend fun mileageExport(
        request: ExportRequest,
        rows: MileageExportRows,
        warnings: List<String>
    ): ExportArtifact {
        // When any warning is present, one extra sentence records that the export went ahead
        // anyway. That only happens when allowWarnings was true, because otherwise prepareMileage
        // returned a confirmation.
        val reviewWarnings =
            if (warnings.isEmpty()) warnings else warnings + "Export deliberately proceeded with unresolved Activity review state."
        val vehicle = rows.vehicle
        val reports = rows.reports
        // Keyed by readingId for the previous and closing reading lookups in the report and
        // simple-journey CSVs.
        val readings = rows.readings.associateBy { it.readingId }
        val activityStates = rows.states
        val allCopied = rows.copied
        val allManual = rows.manual
        val allMembers = rows.members
        val audit = rows.audit
        // Repeats the earlier check against the re-read reports. Only the audit, which is the only
        // product with non-null audit rows, may continue with no reports.
        require(reports.isNotEmpty() || audit != null) { "No mileage reports in this date range" }
        // Review state is compared as the literal string "INCLUDED". Any other value, such as an
        // ignored journey, is left out of the included lists.
        val includedCopied = allCopied.filter { it.reviewState == "INCLUDED" }
        val includedManual = allManual.filter { it.reviewState == "INCLUDED" }
        // The simple journey list always holds only the included journeys.
        val simpleJourneysCsv =
            simpleJourneysCsv(reports, readings, includedCopied, includedManual, allMembers)
        // SIMPLE_JOURNEY returns the bare CSV, named "<fileStem>-<registration
        // part>-<from>-<to>.csv", with no archive, metadata or warnings.
        if (request.product == ExportProduct.SIMPLE_JOURNEY) {
            return ExportArtifact(
                "${request.product.fileStem}-${safeFilePart(vehicle.registration)}-${request.fromDate}-${request.toDate}.csv",
                "text/csv",
                simpleJourneysCsv
            )
        }
        // STANDARD_MILEAGE exports only included journeys. MILEAGE_AUDIT, the only other product
        // that reaches this point, exports every review state.
        val copied = if (request.product == ExportProduct.STANDARD_MILEAGE) includedCopied else allCopied
        val manual = if (request.product == ExportProduct.STANDARD_MILEAGE) includedManual else allManual

        val files = buildList {
            add(ExportFile("mileage-reports.csv", mileageReportsCsv(reports, vehicle, readings, activityStates)))
            // The same copied-journey CSV is named included-journeys.csv for the standard export
            // and copied-journeys.csv for the audit. exportFilePurpose has an entry only for the
            // audit name, which is the only one that reaches the help text.
            add(ExportFile(if (request.product == ExportProduct.STANDARD_MILEAGE) "included-journeys.csv" else "copied-journeys.csv", copiedJourneysCsv(copied)))
            add(ExportFile("manual-journeys.csv", manualJourneysCsv(manual)))
            add(ExportFile("simple-journeys.csv", simpleJourneysCsv))
            // Audit-only files. activity-review-state.csv and copied-journey-members.csv reuse
            // rows already loaded; the other four use the AuditRows queries.
            audit?.let { value ->
                add(ExportFile("activity-review-state.csv", activityStatesCsv(activityStates)))
                add(ExportFile("review-checkpoints.csv", checkpointsCsv(value.checkpoints)))
                add(ExportFile("review-candidates.csv", candidatesCsv(value.candidates)))
                add(ExportFile("candidate-overlaps.csv", overlapsCsv(value.overlaps)))
                add(ExportFile("snapshot-revisions.csv", revisionLinksCsv(value.revisionLinks)))
                add(ExportFile("copied-journey-members.csv", copiedMembersCsv(allMembers)))
            }
        }.toMutableList()
        // Snapshots come from all copied journeys, not only the included ones, so the standard
        // export's metadata can name a snapshot used only by an ignored journey.
        val packageSnapshots =
            allCopied.map { it.activePackageSnapshot }.filter { it.isNotBlank() }.distinct()

        if (request.product == ExportProduct.MILEAGE_AUDIT) {
            // The audit adds the full Activity content for the same dates. It is read from the
            // activity database, outside the mileage transaction.
            val activity = activityContent(request)
            // Fails only when both sides are empty. If only one side has data, the empty side's
            // files contain headers only.
            require(reports.isNotEmpty() || activity.hasData) { "No mileage or Activity data in this date range." }
            // Prefixes keep the two halves apart, giving paths such as
            // "mileage/mileage-reports.csv" and
            // "phone-user-activity-evidence/<date>/travel-stop.csv".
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
                appendLine("- export-help.md: this guide.")
                // Each file is described by its last path segment, so
                // "phone-user-activity-evidence/<date>/smart-journeys.csv" looks up
                // "smart-journeys.csv". A name with no entry in exportFilePurpose makes error()
                // throw, and the whole export becomes a Failure, so every new audit file needs a
                // description.
                combined.forEach {
                    appendLine("- ${it.path}: ${exportFilePurpose(it.path.substringAfterLast('/'))}")
                }
            }
            // export-help.md is added after the listing loop, so it is described by the fixed line
            // above rather than by exportFilePurpose. The metadata records both day boundaries
            // because the mileage and Activity halves define days differently.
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

        // The standard archive holds the mileage files only, with no path prefixes or help file.
        // Its metadata states that ignored journeys and raw Activity are excluded.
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

    /**
     * Each CSV writer lists header names in the same order as the values of each row, so a column has
     * to be added at the same position in both lists or later columns shift under the wrong header.
     */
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
     * activity_name and transition_name are looked up from the numeric codes through
     * ActivityRecognitionCodes. activity_date is recomputed with the diagnostic-day policy, so it
     * matches the date folder the file is written to.
     */
    private fun activityRawCsv(
        rows: List<RawActivityTransitionEntity>,
        evidenceByEvent: Map<String, List<ActivityLocationEvidenceEntity>>,
    ): ByteArray {
        // Twenty columns. The value list below must keep this order, and its eight gps_ values are
        // filled from the evidence item or left null when a transition has none.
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
     * end_epoch_millis may be null for an entry that has not ended; end_local_time is then null
     * too. Rows are written in the order the DAO returned them.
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
     * Both ends of a smart journey are non-null Long values here, so both local-time columns are
     * always filled.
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
     * Sorted by published time, with runId breaking ties, so the file order stays stable whatever
     * order the DAO returned.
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

    /**
     * Writes one line per report, combining the vehicle, the report's two odometer readings, its
     * accounting-day window from MileageAccountingDayPolicy and its Activity state. A report whose
     * previous or closing reading is missing from the map aborts the whole export with
     * IllegalArgumentException.
     */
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
        val closing = requireNotNull(readings[report.closingReadingId])
        // accountingDate is parsed as an ISO LocalDate. A value that cannot be parsed throws
        // DateTimeParseException, which prepare reports through its generic Failure branch.
        val day = LocalDate.parse(report.accountingDate)
        // The window columns give the epoch bounds of the mileage day, which the audit help text
        // describes as 08:00 to 08:00 London time.
        val window = MileageAccountingDayPolicy.windowFor(day)
        // At most one state is used per report. With no matching state, the four Activity columns
        // are null.
        val state = states.firstOrNull { it.mileageReportId == report.mileageReportId }
        // miles_total is closing minus previous, so 12402 - 12345 gives 57. For multi_day_warning,
        // a previous reading on day D and a closing reading on D+1 give D > D, which is false; a
        // closing reading on D+3 gives D+2 > D, which is true.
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

    // Private helpers that turn copied journeys, manual journeys, simple journey summaries,
    // activity states and review checkpoints into CSV bytes.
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
                // Rows are sorted by start time, then copiedJourneyId. Each row ends with four
                // 13-value endpoint groups (original start, original end, annotated start,
                // annotated end) in the same order as the four endpointHeaders prefixes; a null
                // endpoint becomes 13 nulls.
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
     * Manual journeys may have no start time. Those sort after every timed journey through
     * Long.MAX_VALUE, then by manualJourneyId, and their time and local-time columns are null.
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
                // Followed by two 13-value endpoint groups for the start and end details, matching
                // the start_details and end_details headers.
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
     * Merges copied and manual journeys into one list, one line per journey, each repeating its
     * report's opening, closing and total odometer miles. Journeys whose report is not among the
     * exported reports are skipped, and reports without journeys produce no line. Rows sort by
     * accounting date, then start time, then id.
     */
    private fun simpleJourneysCsv(
        reports: List<MileageReportEntity>,
        readings: Map<String, OdometerReadingEntity>,
        copied: List<CopiedJourneyEntity>,
        manual: List<ManualJourneyEntity>,
        members: List<CopiedJourneyMemberEntity>,
    ): ByteArray {
        // Lookup maps built once, so each journey's report and members are found without
        // rescanning the lists.
        val reportsById = reports.associateBy { it.mileageReportId }
        val membersByJourney = members.groupBy { it.copiedJourneyId }
        val rows = buildList {
            copied.forEach { journey ->
                val report = reportsById[journey.mileageReportId] ?: return@forEach
                // Members are ordered by sequenceIndex. GPS for the start comes from the first
                // member and GPS for the end from the last. With no members, both coordinates are
                // null.
                val orderedMembers = membersByJourney[journey.copiedJourneyId].orEmpty()
                    .sortedBy { it.sequenceIndex }
                val firstMember = orderedMembers.firstOrNull()
                val lastMember = orderedMembers.lastOrNull()
                // An annotated endpoint replaces the frozen one when present. Name, postcode and
                // coordinates then all come from whichever endpoint was chosen.
                val start = journey.startAnnotation ?: journey.startFrozen
                val end = journey.endAnnotation ?: journey.endFrozen
                add(
                    SimpleJourneyRow(
                        report = report,
                        sortTime = journey.startTimeEpochMillis,
                        id = journey.copiedJourneyId,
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
            // Manual journeys have no member GPS, so only their entered details can supply a
            // postcode or coordinates. A missing start time sorts them last within their day.
            manual.forEach { journey ->
                val report = reportsById[journey.mileageReportId] ?: return@forEach
                add(
                    SimpleJourneyRow(
                        report = report,
                        sortTime = journey.startTimeEpochMillis ?: Long.MAX_VALUE,
                        id = journey.manualJourneyId,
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
        }.sortedWith(compareBy<SimpleJourneyRow> { it.report.accountingDate }.thenBy { it.sortTime }.thenBy { it.id })

        return CsvEncoder.encode(
            header = listOf(
                "mileage_day", "start_odometer_miles", "end_odometer_miles",
                "miles_total", "journey_start_name", "journey_start_postcode_or_gps", "journey_end_name",
                "journey_end_postcode_or_gps",
            ),
            rows = rows.map { row ->
                val previous = requireNotNull(readings[row.report.previousReadingId])
                // Same reading lookup as in mileageReportsCsv: a missing reading aborts the
                // export.
                val closing = requireNotNull(readings[row.report.closingReadingId])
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
     * Writes each MileageActivityStateEntity field by field in DAO order; only the audit archive
     * includes this file.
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
     * One line per checkpoint in DAO order, recording the Activity generation, ruleset and
     * snapshot context each comparison used, along with its counts and result.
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

    /**
     * Result of activityContent: the per-day files, the distinct non-blank package snapshots from
     * derivation runs, and whether any transitions, travel/stop entries or journeys were found.
     */
    private data class ActivityExportContent(
        val files: List<ExportFile>,
        val packageSnapshots: List<String>,
        val hasData: Boolean
    )

    /**
     * Everything loadActivityRows reads for the window in one transaction; activityContent groups
     * these lists by date and by event.
     */
    internal data class ActivityExportRows(
        val raw: List<RawActivityTransitionEntity>,
        val evidence: List<ActivityLocationEvidenceEntity>,
        val travelStops: List<TravelStopEntryEntity>,
        val journeys: List<SmartJourneyEntity>,
        val runs: List<DerivationRunEntity>
    )

    /**
     * One line per review candidate, holding its decision, change reason and whether it is
     * current, in DAO order.
     */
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
                listOf(
                    it.reviewCandidateId, it.mileageReportId, it.candidateIdentity, it.sourceSmartJourneyId,
                    it.sourceFingerprint, it.kind, it.decision, it.changeReason, it.detectedAtEpochMillis,
                    it.decidedAtEpochMillis, it.lastSeenCheckpointId, it.isCurrent, it.activityGenerationId,
                    it.candidateSetFingerprint, it.startTimeEpochMillis, it.endTimeEpochMillis,
                    it.startLocationName, it.finalLocationName, it.assessment, it.assessmentReason
                )
            }
        )

    /**
     * Two-column link table from each review candidate to a historical copied journey.
     */
    private fun overlapsCsv(rows: List<ActivityReviewCandidateOverlapEntity>): ByteArray =
        CsvEncoder.encode(
            listOf("review_candidate_id", "historical_copied_journey_id"),
            rows.map { listOf(it.reviewCandidateId, it.historicalCopiedJourneyId) }
        )

    /**
     * Two-column link table from each revised snapshot to the historical snapshot it revises.
     */
    private fun revisionLinksCsv(rows: List<SnapshotRevisionLinkEntity>): ByteArray =
        CsvEncoder.encode(
            listOf("revised_snapshot_id", "historical_snapshot_id"),
            rows.map { listOf(it.revisedSnapshotId, it.historicalSnapshotId) }
        )

    /**
     * Members are written in DAO order, unlike simpleJourneysCsv, which sorts them by
     * sequenceIndex before reading GPS.
     */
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
                listOf(
                    it.copiedJourneyId, it.derivedEntryId, it.entryType, it.sequenceIndex, it.status,
                    it.startEventId, it.endEventId, it.sourceEventIds, it.startTimeEpochMillis, it.endTimeEpochMillis,
                    it.diagnosticNote, it.startGpsLatitude, it.startGpsLongitude, it.startGpsAccuracyMeters,
                    it.endGpsLatitude, it.endGpsLongitude, it.endGpsAccuracyMeters, it.derivationVersion
                )
            }
        )

    /**
     * ZonedDateTime.toString gives ISO text with the offset and zone id, ending for example in
     * "+01:00[Europe/London]" during summer time, so the clock shift is visible in every
     * local-time column.
     */
    private fun localTime(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis).atZone(LONDON_ZONE).toString()

    // Inclusive range of days from `from` to `to`.
    private fun datesBetween(from: LocalDate, to: LocalDate): List<LocalDate> {
        // If from is after to, the list is empty, and the Activity export would then hold only
        // derivation-runs.csv. A seven-day range gives seven dates.
        val result = mutableListOf<LocalDate>()
        var date = from
        while (!date.isAfter(to)) {
            result.add(date)
            date = date.plusDays(1)
        }
        return result
    }

    /**
     * Lowercases the value, turns each run of characters outside a-z and 0-9 into one hyphen, and
     * trims hyphens from the ends. "Ab 12-Cd" becomes "ab-12-cd"; a value with no letters or
     * digits becomes "vehicle".
     */
    private fun safeFilePart(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "vehicle" }

    /**
     * Trims the name; a null, empty or whitespace-only name becomes "Unknown location".
     */
    private fun locationName(value: String?): String = value?.trim()?.ifBlank { null } ?: "Unknown location"

    /**
     * Both coordinates are needed. If either is null the text is "Unknown location"; otherwise
     * they are joined by a comma using Double.toString.
     */
    private fun coordinateOrUnknown(latitude: Double?, longitude: Double?): String =
        if (latitude == null || longitude == null) "Unknown location" else "$latitude,$longitude"

    // Prefers the frozen postcode, then the frozen coordinates, then the given ones.
    private fun frozenPostcodeOrCoordinate(details: EndpointDetails?, latitude: Double?, longitude: Double?): String =
        details?.postcode?.ifBlank { null } ?: coordinateOrUnknown(details?.latitude ?: latitude, details?.longitude ?: longitude)

    /**
     * These 13 names must stay in step with endpointValues below, or every endpoint column after a
     * mismatch shifts under the wrong header.
     */
    private fun endpointHeaders(prefix: String) = listOf(
        "${prefix}_name", "${prefix}_postcode", "${prefix}_reference_latitude", "${prefix}_reference_longitude",
        "${prefix}_location_type", "${prefix}_role", "${prefix}_gate_radius_metres", "${prefix}_external_id",
        "${prefix}_stable_key", "${prefix}_ownership", "${prefix}_source_version", "${prefix}_source_hash",
        "${prefix}_source_flag"
    )

    /**
     * Null details give 13 nulls, so the column count stays the same whether or not the endpoint
     * exists.
     */
    private fun endpointValues(value: EndpointDetails?) = listOf(
        value?.name, value?.postcode, value?.latitude, value?.longitude, value?.locationType, value?.role,
        value?.gateRadiusMeters, value?.externalId, value?.stableKey, value?.ownership, value?.sourceVersion,
        value?.sourceHash, value?.sourceFlag
    )

    /**
     * Falls back to the registration when the nickname is null or blank.
     */
    private fun displayName(vehicle: VehicleEntity): String = vehicle.nickname?.ifBlank { null } ?: vehicle.registration

    /**
     * The four audit-only query results, loaded only for MILEAGE_AUDIT.
     */
    private data class AuditRows(
        val checkpoints: List<ActivityReviewCheckpointEntity>,
        val candidates: List<ActivityReviewCandidateEntity>,
        val overlaps: List<ActivityReviewCandidateOverlapEntity>,
        val revisionLinks: List<SnapshotRevisionLinkEntity>
    )

    /**
     * Every mileage row needed for one export, read in one transaction by mileageExportRows. audit
     * is null except for MILEAGE_AUDIT, and pendingCount feeds the final review warning.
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

    /**
     * sortTime and id only order the rows; report supplies the mileage day and the odometer
     * lookups for each line.
     */
    internal data class SimpleJourneyRow(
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
         * Zone used by localTime for every *_local_time column.
         */
        val LONDON_ZONE: ZoneId = ZoneId.of("Europe/London")
        const val UNKNOWN_LOCATION = "Unknown location"
    }
}
