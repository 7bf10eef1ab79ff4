/*
 * Exposes a snapshot revision link entity flow as a domain link flow, collecting upstream through
 * a new SnapshotLinkMapCollector each time.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink

internal class SnapshotLinkMapFlow(
    private val upstream: Flow<List<SnapshotRevisionLinkEntity>>,
) : Flow<List<SnapshotRevisionLink>> {
    /**
     * Returns when upstream completes, and upstream exceptions propagate unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<SnapshotRevisionLink>>) {
        return upstream.collect(SnapshotLinkMapCollector(collector))
    }
}
