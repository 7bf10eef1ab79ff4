/*
 * Cold flow of odometer reading lists. Collecting it collects upstream with an
 * OdometerSnapshotCollector, so each emission is converted in the collector's coroutine.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading

class OdometerSnapshotFlow(
    private val upstream: Flow<List<OdometerReadingEntity>>,
) : Flow<List<OdometerReading>> {
    override suspend fun collect(collector: FlowCollector<List<OdometerReading>>) {
        upstream.collect(OdometerSnapshotCollector(collector))
    }
}
