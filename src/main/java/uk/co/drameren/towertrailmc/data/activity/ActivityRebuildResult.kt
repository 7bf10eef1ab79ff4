/*
 * Reports a rebuild outcome as either a Complete result with counts and a snapshot fingerprint or
 * a Failed result with a message.
 */
package uk.co.drameren.towertrailmc.data.activity

sealed interface ActivityRebuildResult {
    data class Complete(
        val runId: String,
        val travelStopCount: Int,
        val smartJourneyCount: Int,
        val matchingSnapshotFingerprint: String,
        val becameStaleDuringRun: Boolean,
    ) : ActivityRebuildResult

    /**
     * A failure may be reported without a run id.
     */
    data class Failed(
        val runId: String?,
        val message: String,
    ) : ActivityRebuildResult
}
