package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.withTransaction
import java.util.UUID
import kotlin.comparisons.compareBy
import uk.co.drameren.towertrailmc.data.activity.ActivityCandidateSource
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading

class RoomMileageRepository internal constructor(
    private val database: MileageDatabase,
    private val activityRepository: ActivityCandidateSource? = null,
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val newId: () -> String = { UUID.randomUUID().toString() },
    private val locationLookup: suspend () -> List<LocationReference> = { emptyList() },
) {
    private val dao = database.mileageDao()

    // A non-null supplied list, even an empty one, replaces locationLookup, which then never runs;
    // either source is only read if some endpoints still need freezing.
    suspend fun freezeHistoricalEndpoints(suppliedLocations: List<LocationReference>? = null) {
        freezeHistoricalEndpointsUsing { suppliedLocations ?: locationLookup() }
    }

    // Locations are only loaded when there are journeys whose endpoints still need freezing.
    internal suspend fun freezeHistoricalEndpointsUsing(loadLocations: suspend () -> List<LocationReference>) {
        if (!dao.hasUnfrozenEndpoints()) return
        // If two locations share a stableKey, the later one in the list wins.
        val locationsByKey = loadLocations().associateBy(LocationReference::stableKey)
        // All freeze updates in this pass commit together or not at all.
        database.withTransaction {
            dao.journeysAwaitingEndpointFreeze().forEach { mileageJourney ->
                dao.updateCopiedJourney(
                    mileageJourney.freezeEndpoints(locationsByKey),
                )
            }
        }
    }

    // Runs the same checks as annotateEndpoint but writes nothing, so a form can be checked before
    // saving.
    suspend fun validateEndpointTarget(id: String, details: EndpointDetails): MileageWriteResult {
        val issues = details.validationIssues()
        if (issues.isNotEmpty()) return MileageWriteResult.Invalid(issues)
        dao.copiedJourneyById(id) ?: return MileageWriteResult.Failure("Journey no longer exists.")
        return MileageWriteResult.Success(id)
    }

    suspend fun annotateEndpoint(id: String, start: Boolean, details: EndpointDetails): MileageWriteResult =
        writeSafely {
            val issues = details.validationIssues()
            if (issues.isNotEmpty()) return@writeSafely MileageWriteResult.Invalid(issues)
            val journey = dao.copiedJourneyById(id) ?: return@writeSafely MileageWriteResult.Failure("Journey no longer exists.")
            val location = details.toLocationReference()
            // Only one side's fields change; the other endpoint keeps its purpose and location.
            val updated = if (start) {
                journey.copy(
                    startPurpose = details.purpose,
                    startCustomPurpose = details.customPurpose,
                    startLocationDisplayName = location.displayName,
                    startLocationKey = location.stableKey,
                    startLocationSearchText = location.searchText,
                )
            } else {
                journey.copy(
                    endPurpose = details.purpose,
                    endCustomPurpose = details.customPurpose,
                    endLocationDisplayName = location.displayName,
                    endLocationKey = location.stableKey,
                    endLocationSearchText = location.searchText,
                )
            }.copy(updatedAtEpochMillis = nowEpochMillis())
            dao.updateCopiedJourney(updated)
            // Report and activity state get a fresh updatedAt but keep their review time, unlike
            // invalidateReview.
            dao.reportById(journey.reportId)?.let { report ->
                dao.updateReport(report.copy(updatedAtEpochMillis = nowEpochMillis()))
            }
            dao.activityStateForReport(journey.reportId)?.let { state ->
                dao.upsertActivityState(state.copy(updatedAtEpochMillis = nowEpochMillis()))
            }
            MileageWriteResult.Success(id)
        }

    private suspend fun invalidateReview(reportId: String) {
        // One timestamp is shared so report and activity state record the same instant.
        val timestamp = nowEpochMillis()
        dao.reportById(reportId)?.let {
            dao.updateReport(it.copy(updatedAtEpochMillis = timestamp, reviewedAtEpochMillis = null))
        }
        dao.activityStateForReport(reportId)?.let {
            dao.upsertActivityState(it.copy(reviewedAtEpochMillis = null, updatedAtEpochMillis = timestamp))
        }
    }

    private companion object {
        /**
         * Readings sort by day, then minute of day, with mileage breaking ties at the same time.
         */
        val readingComparator: Comparator<OdometerReading> = compareBy(
            OdometerReading::dateEpochDay,
            OdometerReading::timeMinuteOfDay,
            OdometerReading::odometerMiles,
        )
    }
}
