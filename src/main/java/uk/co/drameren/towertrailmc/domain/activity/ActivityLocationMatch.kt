/*
 * Pairs a primary location candidate with the full list of candidates tied with it, which must
 * contain the primary.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class ActivityLocationMatch(
    val primary: MatchedLocationCandidate,
    val tiedCandidates: List<MatchedLocationCandidate>
) {
    init {
        require(tiedCandidates.isNotEmpty() && primary in tiedCandidates)
    }

    /**
     * Evidence classes of the tied candidates, without duplicates and in candidate order.
     */
    val evidenceClasses: Set<ActivityEvidenceClass>
        get() = tiedCandidates.mapTo(LinkedHashSet()) { it.location.evidenceClass }
}
