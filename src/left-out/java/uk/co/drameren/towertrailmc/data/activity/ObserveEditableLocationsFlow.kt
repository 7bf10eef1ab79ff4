/*
 * Wraps the location-entity flow as a cold flow of editable rows. Each collect call collects
 * upstream anew and routes every list through an ObserveEditableLocationsCollector tied to the
 * given collector.
 */
package uk.co.drameren.towertrailmc.data.activity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

class ObserveEditableLocationsFlow(
    private val upstream: Flow<List<PrivateLocationEntity>>,
    private val repository: ActivityLocationRepository,
) : Flow<List<ProtectedPersonalRow>> {
    override suspend fun collect(collector: FlowCollector<List<ProtectedPersonalRow>>) {
        upstream.collect(ObserveEditableLocationsCollector(collector, repository))
    }
}
