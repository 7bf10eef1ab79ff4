/*
 * Gathers the activity data for an export window: current travel stops and smart journeys, raw
 * transitions, evidence, and the derivation runs those stops and journeys reference, sorted by
 * start time and then run id.
 */
package uk.co.drameren.towertrailmc.data.export

import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity

internal suspend fun TowerTrailExportRepository.loadActivityRows(
    rangeStart: Long,
    rangeEnd: Long,
) : TowerTrailExportRepository.ActivityExportRows {
    val travelStops = activityDao.currentTravelStopsInWindow(rangeStart, rangeEnd)
    val journeys = activityDao.currentSmartJourneysInWindow(rangeStart, rangeEnd)
    // The set drops run ids shared by stops and journeys, so each run is fetched once.
    val runIds = buildSet {
        travelStops.forEach { add(it.runId) }
        journeys.forEach { add(it.runId) }
    }
    val transitions = activityDao.rawTransitionsInWindow(rangeStart, rangeEnd)
    val evidence = activityDao.evidenceForEventsInWindow(rangeStart, rangeEnd)
    // Ids are queried in batches of at most 900, so 2,000 ids make three calls (900, 900, 200).
    val runs = runIds.chunked(900).flatMap { activityDao.derivationRunsById(it) }
        .sortedWith(compareBy(DerivationRunEntity::startedAtEpochMillis, DerivationRunEntity::runId))
    return TowerTrailExportRepository.ActivityExportRows(
        transitions,
        evidence,
        travelStops,
        journeys,
        runs,
    )
}
