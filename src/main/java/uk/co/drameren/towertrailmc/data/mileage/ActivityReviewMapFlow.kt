/*
 * Wraps an entity-list flow so collectors receive domain checkpoint lists; each collect call
 * collects upstream anew through an ActivityReviewMapCollector.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint

internal class ActivityReviewMapFlow(
    private val upstream: Flow<List<ActivityReviewCheckpointEntity>>,
) : Flow<List<ActivityReviewCheckpoint>> {
    /**
     * Returns when upstream completes, and upstream exceptions propagate to the caller.
     */
    override suspend fun collect(collector: FlowCollector<List<ActivityReviewCheckpoint>>) {
        return upstream.collect(ActivityReviewMapCollector(collector))
    }
}
