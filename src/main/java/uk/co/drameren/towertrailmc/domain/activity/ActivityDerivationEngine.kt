/*
 * Turns raw activity transitions and location evidence into travel stops, then compiles those
 * stops into smart journeys and returns both together.
 */
package uk.co.drameren.towertrailmc.domain.activity

class ActivityDerivationEngine(
    private val rules: ActivityRules,
) {
    fun derive(
        transitions: List<RawActivityTransition>,
        evidence: List<ActivityLocationEvidence>,
        snapshot: ActivityMatchingSnapshot,
        nowEpochMillis: Long,
        derivedAtEpochMillis: Long = nowEpochMillis,
    ): ActivityDerivationResult {
        val travelStops = TravelStopInterpreter(rules).derive(
            transitions = transitions,
            evidence = evidence,
            locations = snapshot.locations,
            nowEpochMillis = nowEpochMillis,
            derivedAtEpochMillis = derivedAtEpochMillis,
        )
        // Journeys are built only from the stops derived above, so that step must run first; both
        // steps use the same rules and derivation time.
        val journeys = SmartJourneyCompiler(rules, snapshot).compile(travelStops, derivedAtEpochMillis)
        return ActivityDerivationResult(travelStops = travelStops, smartJourneys = journeys)
    }
}
