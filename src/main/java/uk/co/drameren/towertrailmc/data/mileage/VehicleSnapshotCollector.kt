/*
 * Converts each emitted list of vehicle entities to Vehicle domain objects, element by element,
 * and emits it downstream, suspending until downstream accepts it.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

class VehicleSnapshotCollector(
    private val downstream: FlowCollector<List<Vehicle>>,
) : FlowCollector<List<VehicleEntity>> {
    override suspend fun emit(value: List<VehicleEntity>) {
        downstream.emit(value.map(VehicleEntity::toDomain))
    }
}
