/*
 * Either wraps an available candidate batch or carries an unavailability message.
 */
package uk.co.drameren.towertrailmc.data.activity

sealed interface ActivityCandidateResult {
    data class Available(val batch: ActivityCandidateBatch) : ActivityCandidateResult
    data class Unavailable(val message: String) : ActivityCandidateResult
}
