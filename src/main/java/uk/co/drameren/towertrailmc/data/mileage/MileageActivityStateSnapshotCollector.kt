/*
 * Adapts a collector of domain activity-state lists so it can receive entity lists, converting
 * each whole list before passing it on. An empty list is passed on as an empty list.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState

class MileageActivityStateSnapshotCollector(
    private val downstream: FlowCollector<List<MileageActivityState>>,
) : FlowCollector<List<MileageActivityStateEntity>> {
    override suspend fun emit(value: List<MileageActivityStateEntity>) {
        downstream.emit(value.map(MileageActivityStateEntity::toDomain))
    }
}
