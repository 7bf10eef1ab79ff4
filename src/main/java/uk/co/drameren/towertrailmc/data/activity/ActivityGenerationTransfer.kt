/*
 * Immutable value describing one run: its derive and publish times, scope, ruleset, and input
 * fingerprints and snapshots; only the scope bounds and personal dataset snapshot can be null.
 */
package uk.co.drameren.towertrailmc.data.activity

data class ActivityGenerationTransfer(val runId: String, val derivedAtEpochMillis: Long, val publishedAtEpochMillis: Long, val scopeKind: String, val scopeStartEpochMillis: Long?, val scopeEndExclusiveEpochMillis: Long?, val rulesetId: String, val rulesetVersion: Int, val configSnapshotHash: String, val inputFingerprint: String, val matchingSnapshotFingerprint: String, val activePackageSnapshot: String, val personalDatasetSnapshot: String?)
