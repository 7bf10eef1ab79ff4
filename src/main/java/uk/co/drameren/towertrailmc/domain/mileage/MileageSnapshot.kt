/*
 * Holds all mileage data as one immutable value. Only vehicles, readings and reports must be
 * supplied; the other lists default to empty, so a snapshot can be built from those three alone.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class MileageSnapshot(
    val vehicles: List<Vehicle>,
    val readings: List<OdometerReading>,
    val reports: List<MileageReport>,
    val activityStates: List<MileageActivityState> = emptyList(),
    val copiedJourneys: List<CopiedJourney> = emptyList(),
    val manualJourneys: List<ManualJourney> = emptyList(),
    val activityReviewCandidates: List<ActivityReviewCandidate> = emptyList(),
    val activityReviewCheckpoints: List<ActivityReviewCheckpoint> = emptyList(),
    val snapshotRevisionLinks: List<SnapshotRevisionLink> = emptyList(),
)
