/*
 * Builds a MileageSnapshot from vehicle, odometer-reading and mileage-report lists, passed
 * positionally to its constructor in that order, with no filtering done here.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

internal fun mileageSnapshotFromLists(
    vehicles: List<Vehicle>,
    readings: List<OdometerReading>,
    reports: List<MileageReport>,
): MileageSnapshot = MileageSnapshot(vehicles, readings, reports)
