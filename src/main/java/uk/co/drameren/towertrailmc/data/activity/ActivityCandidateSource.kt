/*
 * Declares a suspending lookup that returns a candidate batch or an unavailability message for a
 * time window.
 */
package uk.co.drameren.towertrailmc.data.activity

interface ActivityCandidateSource {
    suspend fun candidatesForMileageWindow(
        startEpochMillis: Long,
        endExclusiveEpochMillis: Long,
        forceWindowDerivation: Boolean = false,
    ): ActivityCandidateResult
}
