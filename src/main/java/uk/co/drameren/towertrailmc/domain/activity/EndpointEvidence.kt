/*
 * Holds one endpoint's optional coordinates, accuracy, fix and capture timestamps, plus a GPS
 * quality state and an optional location match.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class EndpointEvidence(
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val fixTimeEpochMillis: Long?,
    val capturedTimeEpochMillis: Long?,
    val quality: GpsQualityState,
    val locationMatch: ActivityLocationMatch? = null,
)
