/*
 * Pairs an ActivityLocation with its distance in metres and the whole-metre gate radius applied to
 * it.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class MatchedLocationCandidate(
    val location: ActivityLocation,
    val distanceMeters: Double,
    val appliedGateRadiusMeters: Int,
)
