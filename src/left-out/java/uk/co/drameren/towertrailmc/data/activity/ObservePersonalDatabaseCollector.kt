/*
 * Maps each emitted dataset to personal metadata and passes it to the downstream collector, or
 * passes null when the dataset is null.
 */
package uk.co.drameren.towertrailmc.data.activity

import kotlinx.coroutines.flow.FlowCollector

class ObservePersonalDatabaseCollector<T>(
    private val downstream: FlowCollector<PersonalDatabaseMetadata?>,
    private val repository: ActivityLocationRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val dataset = value as PrivateDatasetEntity?
        downstream.emit(dataset?.let { repository.personalMetadata(it, repository.dao.privateLocations()) })
    }
}
