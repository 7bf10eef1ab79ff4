/*
 * Sorts current Activity journeys for a mileage day into review candidates by comparing them
 * against stored historical journey snapshots. detect builds an index from raw event id to
 * snapshots, then checks each current journey against the snapshots that share a raw event with
 * it. A journey with no overlap becomes NEW, and one that differs from every overlapping snapshot
 * becomes REVISED. Snapshots that no current journey touched become SOURCE_DELETED. Equivalence is
 * a deep field-by-field check that includes member rows, with location provenance normalized
 * first. All working state is local to each call, and the result is sorted so its order is
 * deterministic.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.data.activity.ActivityGenerationTransfer
import uk.co.drameren.towertrailmc.data.activity.ActivityJourneyTransfer
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind

object ActivityReviewComparator {
    /**
     * membersByJourney is keyed by copiedJourneyId, and a snapshot with no entry is compared as
     * having no members.
     */
    fun detect(
        current: List<ActivityJourneyTransfer>,
        generation: ActivityGenerationTransfer,
        historical: List<CopiedJourneyEntity>,
        membersByJourney: Map<String, List<CopiedJourneyMemberEntity>>
    ): List<DetectedActivityReviewCandidate> {
        val detected = mutableListOf<DetectedActivityReviewCandidate>()
        // A current journey whose smartJourneyId and fingerprint pair equals any snapshot's pair
        // is skipped before any deep comparison.
        val historicalKeys = historical.map { it.sourceSmartJourneyId to it.sourceFingerprint }.toSet()
        // Inverted index in which a snapshot appears once under each of its raw ids. For example,
        // snapshot A with "e1|e2" is listed under both e1 and e2.
        val historicalByRawEvent = mutableMapOf<String, MutableList<CopiedJourneyEntity>>()
        historical.forEach { journey ->
            ids(journey.sourceRawEventIds).forEach { rawId ->
                historicalByRawEvent.getOrPut(rawId) { mutableListOf() }.add(journey)
            }
        }
        // Collects every snapshot overlapped by at least one current journey, and whatever is
        // missing from it after the loop is reported as deleted.
        val observedHistoricalIds = mutableSetOf<String>()

        // distinctBy is needed because a journey with "e1|e2" would otherwise collect snapshot A
        // twice, once through each id.
        current.forEach { journey ->
            val overlaps = ids(journey.sourceRawEventIds)
                .flatMap { historicalByRawEvent[it].orEmpty() }
                .distinctBy { it.copiedJourneyId }
            // Overlaps are recorded before the exact-key skip, so snapshots overlapped by a
            // skipped journey still count as observed and are not reported as deleted.
            overlaps.forEach { observedHistoricalIds += it.copiedJourneyId }
            val key = journey.smartJourneyId to journey.sourceFingerprint
            if (key in historicalKeys) return@forEach
            // No shared raw event with any snapshot, so the journey is new.
            if (overlaps.isEmpty()) {
                detected += DetectedActivityReviewCandidate(
                    candidateIdentity = "NEW|${journey.smartJourneyId}|${journey.sourceFingerprint}",
                    kind = ActivityReviewCandidateKind.NEW,
                    journey = journey,
                    historical = emptyList(),
                    changeReason = "A completed Activity journey is now available for this mileage day."
                )
            } else if (overlaps.any {
                    // A single equivalent overlapping snapshot is enough to suppress the card,
                    // even if other overlapping snapshots differ.
                    sameEffectiveInterpretation(journey, generation, it, membersByJourney[it.copiedJourneyId].orEmpty())
                }) {
                // An overlapping historical snapshot still has the same effective
                // interpretation, so no review card is added.
            } else {
                // Every overlapping snapshot is attached, sorted by id so the list order does not
                // depend on the order of the raw ids.
                detected += DetectedActivityReviewCandidate(
                    candidateIdentity = "REVISED|${journey.smartJourneyId}|${journey.sourceFingerprint}",
                    kind = ActivityReviewCandidateKind.REVISED,
                    journey = journey,
                    historical = overlaps.sortedBy { it.copiedJourneyId },
                    changeReason = changeReason(journey, generation, overlaps)
                )
            }
        }

        // Runs only after all current journeys have been processed, because observedHistoricalIds
        // must be complete.
        historical.forEach { old ->
            if (old.copiedJourneyId !in observedHistoricalIds) {
                detected += DetectedActivityReviewCandidate(
                    candidateIdentity = "SOURCE_DELETED|${old.copiedJourneyId}|${old.sourceFingerprint}",
                    kind = ActivityReviewCandidateKind.SOURCE_DELETED,
                    journey = null,
                    historical = listOf(old),
                    changeReason = "Current Activity source is no longer locally available. The historical snapshot is unchanged."
                )
            }
        }
        return detected.sortedWith(
            compareBy<DetectedActivityReviewCandidate> {
                // Candidates with a journey sort by its start time. SOURCE_DELETED candidates have
                // no journey, so they use their single snapshot's start, and the list passed to
                // minOf is never empty there.
                it.journey?.startTimeEpochMillis ?: it.historical.minOf { historical -> historical.startTimeEpochMillis }
            }.thenBy { it.candidateIdentity }
        )
    }

    /**
     * Raw, travel and stop ids are compared as whole encoded strings, so a reordered but otherwise
     * equal id list counts as a difference here, while overlap detection treats ids as sets.
     * Generation-wide ruleset, config and personal-dataset values are checked against each
     * snapshot, and members are paired up after sorting both sides by sequenceIndex.
     */
    private fun sameEffectiveInterpretation(
        current: ActivityJourneyTransfer,
        generation: ActivityGenerationTransfer,
        historical: CopiedJourneyEntity,
        historicalMembers: List<CopiedJourneyMemberEntity>
    ): Boolean =
        current.sourceRawEventIds == historical.sourceRawEventIds &&
            current.sourceTravelIds == historical.sourceTravelIds &&
            current.sourceStopIds == historical.sourceStopIds &&
            current.startTimeEpochMillis == historical.startTimeEpochMillis &&
            current.endTimeEpochMillis == historical.endTimeEpochMillis &&
            current.legCount == historical.legCount &&
            current.intermediateStopCount == historical.intermediateStopCount &&
            current.startLocationKey == historical.startLocationKey &&
            current.startLocationState == historical.startLocationState &&
            current.startLocationName == historical.startLocationName &&
            current.finalLocationKey == historical.finalLocationKey &&
            current.finalLocationState == historical.finalLocationState &&
            current.finalLocationName == historical.finalLocationName &&
            current.intermediateLocationEvidence == historical.intermediateLocationEvidence &&
            current.workLocationPoints == historical.workLocationPoints &&
            current.workTimePoints == historical.workTimePoints &&
            current.personalPoints == historical.personalPoints &&
            current.assessment == historical.assessment &&
            current.assessmentRuleId == historical.assessmentRuleId &&
            current.assessmentReason == historical.assessmentReason &&
            current.timingContext == historical.timingContext &&
            current.outOfHoursEvidenceLabel == historical.outOfHoursEvidenceLabel &&
            current.gateEvidence == historical.gateEvidence &&
            current.gateEvidenceQuality == historical.gateEvidenceQuality &&
            current.independentWorkAnchor == historical.independentWorkAnchor &&
            generation.rulesetId == historical.rulesetId &&
            generation.rulesetVersion == historical.rulesetVersion &&
            generation.configSnapshotHash == historical.configSnapshotHash &&
            generation.personalDatasetSnapshot == historical.personalDatasetSnapshot &&
            current.matchedLocationTypes == historical.matchedLocationTypes &&
            current.matchedEvidenceClasses == historical.matchedEvidenceClasses &&
            current.members.sortedBy { it.sequenceIndex }.let { newMembers ->
                val oldMembers = historicalMembers.sortedBy { it.sequenceIndex }
                // The size check is required because zip stops at the shorter list, so without it
                // a snapshot with extra trailing members would still match.
                oldMembers.size == newMembers.size && oldMembers.zip(newMembers).all { (old, new) ->
                    old.derivedEntryId == new.derivedEntryId &&
                        old.entryType == new.entryType &&
                        old.sequenceIndex == new.sequenceIndex &&
                        old.status == new.status &&
                        old.startEventId == new.startEventId &&
                        old.endEventId == new.endEventId &&
                        old.sourceEventIds == new.sourceEventIds &&
                        old.startTimeEpochMillis == new.startTimeEpochMillis &&
                        old.endTimeEpochMillis == new.endTimeEpochMillis &&
                        old.diagnosticNote == new.diagnosticNote &&
                        old.startGpsLatitude == new.startGpsLatitude &&
                        old.startGpsLongitude == new.startGpsLongitude &&
                        old.startGpsAccuracyMeters == new.startGpsAccuracyMeters &&
                        old.startGpsFixTimeEpochMillis == new.startGpsFixTimeEpochMillis &&
                        old.startGpsCapturedTimeEpochMillis == new.startGpsCapturedTimeEpochMillis &&
                        old.startGpsQuality == new.startGpsQuality &&
                        old.startPrimaryLocationKey == new.startPrimaryLocationKey &&
                        normalizeMatch(old.startLocationProvenance) ==
                        normalizeMatch(new.startLocationProvenance) &&
                        old.endGpsLatitude == new.endGpsLatitude &&
                        old.endGpsLongitude == new.endGpsLongitude &&
                        old.endGpsAccuracyMeters == new.endGpsAccuracyMeters &&
                        old.endGpsFixTimeEpochMillis == new.endGpsFixTimeEpochMillis &&
                        old.endGpsCapturedTimeEpochMillis == new.endGpsCapturedTimeEpochMillis &&
                        old.endGpsQuality == new.endGpsQuality &&
                        old.endPrimaryLocationKey == new.endPrimaryLocationKey &&
                        normalizeMatch(old.endLocationProvenance) ==
                        normalizeMatch(new.endLocationProvenance) &&
                        old.derivationVersion == new.derivationVersion
                }
            }

    /**
     * Blanks fields 2, 3 and 6 of every escaped, pipe-separated provenance line,
     * so that only differences in the remaining fields count when comparing
     * location provenance.
     */
    private fun normalizeMatch(value: String): String =
        value.lineSequence().joinToString("\n") { line ->
            val fields = splitEscaped(line).toMutableList()
            // Each guard applies only when the line is long enough, so a line with three fields
            // has just index 2 blanked. The result is used only for equality, so the fields are
            // rejoined without restoring escapes.
            if (fields.size > 2) fields[2] = ""
            if (fields.size > 3) fields[3] = ""
            if (fields.size > 6) fields[6] = ""
            fields.joinToString("|")
        }

    /**
     * A backslash makes the next character literal, so an escaped pipe stays inside its field. For
     * example, "a\|b|c" splits into "a|b" and "c".
     */
    private fun splitEscaped(value: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var escaped = false
        value.forEach { character ->
            when {
                escaped -> {
                    current.append(character)
                    escaped = false
                }
                character == '\\' -> escaped = true
                character == '|' -> {
                    fields += current.toString()
                    current.clear()
                }
                else -> current.append(character)
            }
        }
        // A trailing lone backslash has nothing to escape and is kept as a literal character.
        if (escaped) current.append('\\')
        // The last field is always appended, so "" yields one empty field and "a|" yields "a" and
        // "".
        fields += current.toString()
        return fields
    }

    private fun changeReason(
        current: ActivityJourneyTransfer,
        generation: ActivityGenerationTransfer,
        historical: List<CopiedJourneyEntity>
    ): String = when {
        historical.size > 1 ->
            "Current Activity groups ${historical.size} historical journeys into one interpretation."
        // Compares the encoded strings exactly, so any difference in ids or their order falls into
        // this branch.
        historical.any { it.sourceRawEventIds != current.sourceRawEventIds } ->
            "Current Activity splits or regroups the historical source evidence."
        // Only the generation-level rule identity is checked here. Personal dataset changes are
        // reported by the next branch instead.
        historical.any {
            it.rulesetId != generation.rulesetId ||
                it.rulesetVersion != generation.rulesetVersion ||
                it.configSnapshotHash != generation.configSnapshotHash
        } -> "The Activity rules used for this journey changed."
        // Reached only when a single snapshot has the same raw ids and rules, so location keys,
        // matched classes or the personal dataset snapshot are the remaining named causes.
        historical.any {
            it.startLocationKey != current.startLocationKey ||
                it.finalLocationKey != current.finalLocationKey ||
                it.matchedLocationTypes != current.matchedLocationTypes ||
                it.matchedEvidenceClasses != current.matchedEvidenceClasses ||
                it.personalDatasetSnapshot != generation.personalDatasetSnapshot
        } -> "Location Package or Personal evidence changed the journey interpretation."
        else -> "The current Activity interpretation differs from the historical snapshot."
    }

    /**
     * Splits on every pipe without escape handling and drops blank parts, so "e1||e2|" gives {e1,
     * e2}. An empty string gives an empty set, so such a journey overlaps nothing and becomes NEW
     * unless its exact key matches.
     */
    private fun ids(encoded: String): Set<String> =
        encoded.split('|').filter { it.isNotBlank() }.toSet()
}
