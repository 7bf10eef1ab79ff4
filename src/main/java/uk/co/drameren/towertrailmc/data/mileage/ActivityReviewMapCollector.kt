/*
 * Converts each incoming list of checkpoint entities to domain checkpoints and forwards it to the
 * wrapped downstream collector.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint

internal class ActivityReviewMapCollector(
    private val downstream: FlowCollector<List<ActivityReviewCheckpoint>>,
) : FlowCollector<List<ActivityReviewCheckpointEntity>> {
    /**
     * Order is kept, and an empty list is forwarded as an empty list.
     */
    override suspend fun emit(value: List<ActivityReviewCheckpointEntity>) {
        return downstream.emit(
            value.map { it.toDomain() }
        )
    }
}
