/*
 * Storage side that receives captured transitions and endpoint locations and publishes mileage for
 * time windows.
 */
package uk.co.drameren.towertrailmc.tracking

interface TrackingEventSink {
    suspend fun persistRawTransition(value: CapturedTransition): RawPersistResult

    suspend fun persistEndpointLocation(value: CapturedEndpointLocation): Boolean

    suspend fun publishMileageWindow(startEpochMillis: Long, endExclusiveEpochMillis: Long): Boolean
}
