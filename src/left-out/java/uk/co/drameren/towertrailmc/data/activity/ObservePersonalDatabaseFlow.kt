/*
 * Wraps a nullable dataset flow so that each collection sends its emissions through
 * ObservePersonalDatabaseCollector. Nothing runs until collect is called.
 */
package uk.co.drameren.towertrailmc.data.activity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObservePersonalDatabaseFlow(
    private val upstream: Flow<PrivateDatasetEntity?>,
    private val repository: ActivityLocationRepository,
) : Flow<PersonalDatabaseMetadata?> {
    override suspend fun collect(collector: FlowCollector<PersonalDatabaseMetadata?>) {
        upstream.collect(ObservePersonalDatabaseCollector(collector, repository))
    }
}
