/*
 * Converts each incoming list of manual journey entities to domain journeys and forwards it
 * downstream, one emission per list, in order.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney

internal class ManualJourneyMapCollector(
    private val downstream: FlowCollector<List<ManualJourney>>,
) : FlowCollector<List<ManualJourneyEntity>> {
    /**
     * Upstream waits here until downstream has handled the mapped list.
     */
    override suspend fun emit(value: List<ManualJourneyEntity>) {
        return downstream.emit(
            value.map { it.toDomain() }
        )
    }
}
