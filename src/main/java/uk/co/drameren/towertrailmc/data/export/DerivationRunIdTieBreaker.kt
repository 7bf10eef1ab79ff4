/*
 * Wraps another derivation-run comparator and, only when it returns 0, orders by runId, giving a
 * deterministic order for equal primary keys.
 */
package uk.co.drameren.towertrailmc.data.export

import kotlin.comparisons.compareValues

import uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity

private class DerivationRunIdTieBreaker(
    private val previous: Comparator<DerivationRunEntity>,
) : Comparator<DerivationRunEntity> {
    /**
     * A non-zero result from previous is returned as is; only 0 reaches compareValues on the run
     * ids.
     */
    override fun compare(a: DerivationRunEntity, b: DerivationRunEntity): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.runId, b.runId)
}
