/*
 * Gives the review-candidate, checkpoint and revision-link lists one shared Triple type, and a
 * function that packs them into it.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCheckpoint
import uk.co.drameren.towertrailmc.domain.mileage.SnapshotRevisionLink

/**
 * The order is fixed: first is candidates, second is checkpoints, third is links.
 */
internal typealias LateReviewTriple = Triple<
    List<ActivityReviewCandidate>,
    List<ActivityReviewCheckpoint>,
    List<SnapshotRevisionLink>,
    >

internal fun lateReviewTriple(
    reviews: List<ActivityReviewCandidate>,
    checkpoints: List<ActivityReviewCheckpoint>,
    links: List<SnapshotRevisionLink>,
): LateReviewTriple = Triple(reviews, checkpoints, links)
