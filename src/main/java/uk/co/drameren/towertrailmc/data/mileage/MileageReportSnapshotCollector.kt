/*
 * Receives lists of report entities and forwards each one downstream as a list of MileageReport in
 * the same order, with one emission for each upstream list.
 */
package uk.co.drameren.towertrailmc.data.mileage

import kotlinx.coroutines.flow.FlowCollector
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport

class MileageReportSnapshotCollector(
    private val downstream: FlowCollector<List<MileageReport>>,
) : FlowCollector<List<MileageReportEntity>> {
    override suspend fun emit(value: List<MileageReportEntity>) {
        downstream.emit(value.map(MileageReportEntity::toDomain))
    }
}
