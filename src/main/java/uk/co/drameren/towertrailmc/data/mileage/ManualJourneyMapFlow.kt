/*
 * Exposes a manual journey entity flow as a domain journey flow by routing every collection
 * through a new ManualJourneyMapCollector.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney

internal class ManualJourneyMapFlow(
    private val upstream: Flow<List<ManualJourneyEntity>>,
) : Flow<List<ManualJourney>> {
    /**
     * Nothing runs until collect is called; completion and errors come straight from upstream.
     */
    override suspend fun collect(collector: FlowCollector<List<ManualJourney>>) {
        return upstream.collect(ManualJourneyMapCollector(collector))
    }
}
