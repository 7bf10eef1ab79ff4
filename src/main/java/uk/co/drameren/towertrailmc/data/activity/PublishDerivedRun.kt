/*
 * Stores a derived run's stops, journeys and membership rows under runId after superseding earlier
 * published output for the scope, then publishes the run and records it as the latest.
 */
package uk.co.drameren.towertrailmc.data.activity

import uk.co.drameren.towertrailmc.domain.activity.SmartJourney
import uk.co.drameren.towertrailmc.domain.activity.TravelStopEntry

internal suspend fun ActivityDerivationDao.publishDerivedRun(
    scope: DerivationScope,
    selectedEntries: List<TravelStopEntry>,
    selectedJourneys: List<SmartJourney>,
    runId: String,
    completedAt: Long,
    entriesById: Map<String, TravelStopEntry>
) {
    // A full-history scope supersedes every published run, while a mileage window passes only its
    // start and exclusive end.
    when (scope) {
        DerivationScope.FullHistory -> supersedeAllPublishedRuns()
        is DerivationScope.MileageWindow -> supersedePublishedWindow(
            scope.startEpochMillis,
            scope.endExclusiveEpochMillis
        )
    }
    insertTravelStops(selectedEntries.map { it.toEntity(runId) })
    insertSmartJourneys(selectedJourneys.map { it.toEntity(runId) })
    insertMembership(selectedJourneys.flatMap { journey -> journey.membership(runId, entriesById) })
    // Throws IllegalStateException unless exactly one run row was published.
    check(publishRun(runId, completedAt) == 1)
    upsertProcessingState(ActivityProcessingStateEntity("LATEST_COMPLETE_RUN", runId, completedAt))
}
