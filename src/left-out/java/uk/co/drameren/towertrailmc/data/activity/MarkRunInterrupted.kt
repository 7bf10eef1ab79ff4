/*
 * Records a run as FAILED on cancellation, then marks it stale and returns markRunStale's Int.
 */
package uk.co.drameren.towertrailmc.data.activity

private suspend fun ActivityDerivationRepository.markRunInterrupted(runId: String): Int {
    dao.finishRun(runId, "FAILED", nowEpochMillis(), "Derivation cancelled.")
    return dao.markRunStale(runId, "FRESHNESS_CHECK_INTERRUPTED")
}
