/*
 * Presents an upstream vehicle entity flow as lists of Vehicle. Collection ends when upstream
 * completes, and cancelling the collector cancels the upstream collection.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

class VehicleSnapshotFlow(
    private val upstream: Flow<List<VehicleEntity>>,
) : Flow<List<Vehicle>> {
    override suspend fun collect(collector: FlowCollector<List<Vehicle>>) {
        upstream.collect(VehicleSnapshotCollector(collector))
    }
}
