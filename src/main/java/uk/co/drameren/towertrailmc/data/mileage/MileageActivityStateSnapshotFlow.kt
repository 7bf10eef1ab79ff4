/*
 * Wraps an entity-list flow as a domain-list flow. Each collect subscribes to upstream afresh and
 * converts every emitted list through the snapshot collector.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState

class MileageActivityStateSnapshotFlow(
    private val upstream: Flow<List<MileageActivityStateEntity>>,
) : Flow<List<MileageActivityState>> {
    override suspend fun collect(collector: FlowCollector<List<MileageActivityState>>) {
        upstream.collect(MileageActivityStateSnapshotCollector(collector))
    }
}
