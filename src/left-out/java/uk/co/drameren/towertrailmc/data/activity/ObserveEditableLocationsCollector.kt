/*
 * Turns each list emitted upstream into editable rows through the repository, then passes the
 * result on to the downstream collector.
 */
package uk.co.drameren.towertrailmc.data.activity

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

class ObserveEditableLocationsCollector<T>(
    private val downstream: FlowCollector<List<ProtectedPersonalRow>>,
    private val repository: ActivityLocationRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List cast is checked at run time, so a wrong element type fails inside the
        // mapping.
        downstream.emit((value as List<PrivateLocationEntity>).map(repository::toEditableRow))
    }
}
