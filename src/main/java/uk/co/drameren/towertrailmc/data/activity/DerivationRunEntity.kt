/*
 * Immutable record of one derivation run, holding its timing, status, ruleset, the input snapshots
 * and fingerprints it used, the time scope it covered, and its publication and staleness state.
 */
package uk.co.drameren.towertrailmc.data.activity

/**
 * The scope fields have the same shape as DerivationScope: a kind string plus nullable start and
 * exclusive-end epoch milliseconds.
 */
data class DerivationRunEntity(
    val runId: String,
    val startedAtEpochMillis: Long,
    val completedAtEpochMillis: Long?,
    val status: String,
    val rulesetId: String,
    val rulesetVersion: Int,
    val configSnapshotHash: String,
    val activePackageSnapshot: String,
    val personalDatasetSnapshot: String?,
    val matchingSnapshotFingerprint: String,
    val inputFingerprint: String,
    val scopeKind: String,
    val scopeStartEpochMillis: Long?,
    val scopeEndExclusiveEpochMillis: Long?,
    val publicationState: String,
    val publishedAtEpochMillis: Long?,
    val isStale: Boolean,
    val staleReason: String?,
    val errorMessage: String?,
)
