package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink

// Keeps the first three snapshot fields and replaces the six list fields
internal fun combineSnapshot(
    base: MileageSnapshot,
    activityJourneys: Triple<List<MileageActivityState>, List<CopiedJourney>, List<ManualJourney>>,
    review: Triple<List<ActivityReviewCandidate>, List<ActivityReviewCheckpoint>, List<SnapshotRevisionLink>>,
) = base.copy(
    activityStates = activityJourneys.first,
    copiedJourneys = activityJourneys.second,
    manualJourneys = activityJourneys.third,
    activityReviewCandidates = review.first,
    activityReviewCheckpoints = review.second,
    snapshotRevisionLinks = review.third,
)
