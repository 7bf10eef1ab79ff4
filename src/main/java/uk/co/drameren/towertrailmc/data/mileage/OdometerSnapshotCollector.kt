/*
 * Turns each upstream list of odometer entities into OdometerReading values, keeping order and
 * size, and emits the result to the downstream collector.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading

class OdometerSnapshotCollector(
    private val downstream: FlowCollector<List<OdometerReading>>,
) : FlowCollector<List<OdometerReadingEntity>> {
    override suspend fun emit(value: List<OdometerReadingEntity>) {
        downstream.emit(value.map(OdometerReadingEntity::toDomain))
    }
}
