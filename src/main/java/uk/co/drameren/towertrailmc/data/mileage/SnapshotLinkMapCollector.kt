/*
 * Converts each incoming list of snapshot revision link entities to domain links and forwards it
 * to the wrapped collector, keeping order.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink

internal class SnapshotLinkMapCollector(
    private val downstream: FlowCollector<List<SnapshotRevisionLink>>,
) : FlowCollector<List<SnapshotRevisionLinkEntity>> {
    /**
     * An empty list is forwarded as an empty list, not skipped.
     */
    override suspend fun emit(value: List<SnapshotRevisionLinkEntity>) {
        return downstream.emit(
            value.map { it.toDomain() }
        )
    }
}
