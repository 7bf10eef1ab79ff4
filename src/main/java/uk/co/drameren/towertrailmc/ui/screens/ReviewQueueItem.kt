/*
 * Bundles a report with its vehicle, an optional activity state and three flags for a single
 * review queue entry.
 */
package uk.co.drameren.towertrailmc.ui.screens

import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

internal data class ReviewQueueItem(
    val report: MileageReport,
    val vehicle: Vehicle,
    val activityState: MileageActivityState?,
    val hasManualJourneyOverlap: Boolean, val hasSmartSourceOverlap: Boolean, val isMultiDay: Boolean
)
