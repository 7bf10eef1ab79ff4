/*
 * Exposes a report entity flow as a MileageReport flow. Every collect starts its own upstream
 * collection, and upstream errors propagate out of collect.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport

class MileageReportSnapshotFlow(
    private val upstream: Flow<List<MileageReportEntity>>,
) : Flow<List<MileageReport>> {
    override suspend fun collect(collector: FlowCollector<List<MileageReport>>) {
        upstream.collect(MileageReportSnapshotCollector(collector))
    }
}
