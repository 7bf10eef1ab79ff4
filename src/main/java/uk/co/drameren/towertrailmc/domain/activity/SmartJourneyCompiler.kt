/*
 * Builds SmartJourney records from closed travel and stop entries by first chaining consecutive
 * travels into mutable Draft journeys, linking two travels only through a matched intermediate
 * stop that is short enough or falls inside the start location's GPS gate. Each draft is then
 * classified on its own from its endpoint and location evidence. Later passes revise drafts using
 * their neighbours: a pending Work-to-Personal journey is settled by the next journey, and a
 * Personal journey between two independent normal-hours Work journeys becomes Work. The passes
 * share Draft state and must run in the order compile calls them, because each pass reads flags
 * the earlier ones set.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import java.util.LinkedHashMap
import java.util.Locale

/**
 * The rules supply every threshold, label and point value; the snapshot's fingerprint and package
 * list go into every result, so changing either changes the journey ids.
 */
class SmartJourneyCompiler(
    private val rules: ActivityRules,
    private val matchingSnapshot: ActivityMatchingSnapshot
) {

    /**
     * Returns one journey per draft in start-time order, or an empty list when there is no closed
     * travel with an end time; derivedAtEpochMillis is only copied into each result and is not
     * hashed, so recompiling the same input gives the same ids.
     */
    fun compile(
        entries: List<TravelStopEntry>,
        derivedAtEpochMillis: Long
    ): List<SmartJourney> {
        // Sorting by start time and then by derivedEntryId keeps grouping deterministic when two
        // travels start at the same instant.
        val travels = entries.asSequence()
            .filter { it.entryType == TravelStopType.TRAVEL }
            .filter {
                it.status == TravelStopStatus.CLOSED &&
                    it.endTimeEpochMillis != null
            }
            .sortedWith(compareBy<TravelStopEntry> { it.startTimeEpochMillis }.thenBy { it.derivedEntryId })
            .toList()
        if (travels.isEmpty()) return emptyList()

        // Stops need an end time and a duration because the duration limits in continuation and
        // evaluateGate test durationMillis; stops are not sorted, since they are only looked up by
        // key.
        val stops = entries.filter {
            it.entryType == TravelStopType.STOP &&
                it.status == TravelStopStatus.CLOSED &&
                it.endTimeEpochMillis != null &&
                it.durationMillis != null
        }
        // From here the order matters: follow-up needs requiresFollowUp from assessDirect, and the
        // neighbour pass needs independentWorkAnchor as direct and follow-up leave it.
        val drafts = group(travels, stops)
        drafts.forEach(::assessDirect)
        applyFollowUp(drafts)
        applyNeighbouringWork(drafts)
        // Holds reporting dates on which an earlier draft in list order was normal-hours with Work
        // evidence; the current draft's date is checked before it is added, so a draft never
        // counts as its own prior work.
        val priorNormalHoursWork = mutableSetOf<LocalDate>()
        drafts.forEach { draft ->
            assignOutOfHoursLabel(draft, priorNormalHoursWork.contains(reportingDate(draft.startTime)))
            // The test uses hasWorkEvidence rather than the final assessment, so a normal-hours
            // journey with Work evidence counts even when it was judged Personal or Mixed.
            if (draft.timing == JourneyTimingContext.NORMAL_HOURS && draft.hasWorkEvidence) {
                priorNormalHoursWork += reportingDate(draft.startTime)
            }
        }
        return drafts.map { result(it, derivedAtEpochMillis) }
    }

    /**
     * Mutable accumulator for one journey: stops[k] is the stop between travels[k] and
     * travels[k+1], so stops always holds one fewer entry than travels; boundaryStopAfter is set
     * only when a matched stop refused continuation and stays null when no stop linked the next
     * travel or the list ended.
     */
    private data class Draft(
        val travels: MutableList<TravelStopEntry>,
        val stops: MutableList<TravelStopEntry> = mutableListOf(),
        var boundaryStopAfter: TravelStopEntry? = null,
        val gateEvidence: MutableList<String> = mutableListOf(),
        val gateQualities: MutableList<String> = mutableListOf(),
        val suppressedStopIds: MutableSet<String> = linkedSetOf(),
        var startState: LocationState = LocationState.UNKNOWN,
        var endState: LocationState = LocationState.UNKNOWN,
        var hasWorkEvidence: Boolean = false,
        var hasPersonalEvidence: Boolean = false,
        var workLocationPoints: Int = 0,
        var workTimePoints: Int = 0,
        var personalPoints: Int = 0,
        var assessment: JourneyAssessment = JourneyAssessment.UNKNOWN,
        var assessmentRuleId: String = "",
        var assessmentReason: String = "",
        var timing: JourneyTimingContext = JourneyTimingContext.OUT_OF_HOURS,
        var outOfHoursLabel: String? = null,
        var independentWorkAnchor: Boolean = false,
        var requiresFollowUp: Boolean = false,
        var resolvedByFollowUp: Boolean = false
    ) {
        /**
         * travels is created with one entry and only grows, so first() and last() cannot fail;
         * compile admits only travels with an end time, so requireNotNull holds.
         */
        val startTime get() = travels.first().startTimeEpochMillis
        val endTime get() = requireNotNull(travels.last().endTimeEpochMillis)
    }

    /**
     * Greedy left-to-right chaining: every travel lands in exactly one draft, and a draft keeps
     * absorbing the next travel while the stop between them allows continuation.
     */
    private fun group(travels: List<TravelStopEntry>, stops: List<TravelStopEntry>): List<Draft> {
        val results = mutableListOf<Draft>()
        var i = 0
        // The first stop seen for each key is kept
        val stopsByEvent = LinkedHashMap<Pair<*, *>, TravelStopEntry>()
        val stopsByTime = LinkedHashMap<Pair<*, *>, TravelStopEntry>()
        for (stop in stops) {
            stopsByEvent.putIfAbsent(stop.startEventId to stop.endEventId, stop)
            stopsByTime.putIfAbsent(stop.startTimeEpochMillis to stop.endTimeEpochMillis, stop)
        }
        // Each pass of the outer loop opens a new draft at travel i, which is the first travel not
        // taken by an earlier draft.
        while (i < travels.size) {
            val draft = Draft(mutableListOf(travels[i]))
            var j = i
            while (j < travels.size - 1) {
                val previous = travels[j]
                val next = travels[j + 1]
                // The stop is looked up by the previous end event and next start event first, then
                // by exact end and start times; if neither matches, the chain ends with no
                // boundary stop.
                val intermediate = stopsByEvent[previous.endEventId to next.startEventId]
                    ?: stopsByTime[requireNotNull(previous.endTimeEpochMillis) to next.startTimeEpochMillis]
                    ?: break
                val decision = continuation(draft, intermediate)
                if (!decision.continueJourney) {
                    // Recording the rejected stop lets applyFollowUp tell a journey ended by a
                    // real stop from one ended by a gap in the data.
                    draft.boundaryStopAfter = intermediate
                    break
                }
                draft.stops += intermediate
                draft.travels += next
                if (decision.suppressIntermediateEvidence) {
                    draft.suppressedStopIds += intermediate.derivedEntryId
                }
                decision.gateEvidence?.let(draft.gateEvidence::add)
                decision.gateQuality?.let(draft.gateQualities::add)
                j++
            }
            results += draft
            // Skips past every travel the draft absorbed, for example a draft that took travels 3,
            // 4 and 5 moves i from 3 to 6.
            i += draft.travels.size
        }
        return results
    }

    /**
     * Outcome of one link decision: gate fields are filled only on the GPS gate path, and
     * suppression is set only on the short-stop path.
     */
    private data class Continuation(
        val continueJourney: Boolean,
        val gateEvidence: String? = null,
        val gateQuality: String? = null,
        val suppressIntermediateEvidence: Boolean = false
    )

    /**
     * Short stops at Personal, Home or unknown places, or with any role listed in
     * shortIntermediateRoles, continue the journey and hide their evidence; Work or neutral stops
     * qualify only through a role, otherwise the gate decides.
     */
    private fun continuation(draft: Draft, intermediate: TravelStopEntry): Continuation {
        val state = stopState(intermediate)
        val roles = stopRoles(intermediate)
        val shortEligible = state == LocationState.PERSONAL ||
            state == LocationState.HOME ||
            state == LocationState.UNKNOWN ||
            roles.any { it in rules.shortIntermediateRoles }
        if (shortEligible && rules.shortIntermediateStop.acceptsMaximum(intermediate.durationMillis)) {
            return Continuation(true, suppressIntermediateEvidence = true)
        }
        return evaluateGate(draft, intermediate)
    }

    /**
     * The anchor is always the start of the draft's first travel, even after several links, so a
     * long chain stays tied to where it began.
     */
    private fun evaluateGate(draft: Draft, intermediate: TravelStopEntry): Continuation {
        if (!rules.gateStop.acceptsMaximum(intermediate.durationMillis)) {
            return Continuation(false)
        }
        val first = draft.travels.first().startEvidence.locationMatch ?: return Continuation(false)
        val primary = first.primary
        val radius = primary.appliedGateRadiusMeters
        // A zero radius turns gating off for that location.
        if (radius == 0) return Continuation(false)

        // A stop matched to any location other than the journey's start anchor ends the journey
        val touchesOtherLocation = listOfNotNull(
            intermediate.startEvidence.locationMatch,
            intermediate.endEvidence.locationMatch
        ).any { match ->
            match.tiedCandidates.any { it.location.stableKey != primary.location.stableKey }
        }
        if (touchesOtherLocation) return Continuation(false)

        // Each endpoint yields at most one distance, so tags holds zero, one or two values.
        val tags = listOfNotNull(
            usableGateTag(
                intermediate.startEvidence,
                intermediate.startTimeEpochMillis,
                primary
            ),
            usableGateTag(
                intermediate.endEvidence,
                intermediate.endTimeEpochMillis ?: intermediate.startTimeEpochMillis,
                primary
            )
        )
        // Every usable GPS tag must lie within the anchor's gate radius
        if (tags.isEmpty() || tags.any { it > radius }) return Continuation(false)
        val label = "${primary.location.stableKey}@${
            tags.joinToString("|") { "%.1f".format(Locale.ROOT, it) }
        }/${radius}m"
        return Continuation(
            continueJourney = true,
            gateEvidence = label,
            gateQuality = if (tags.size >= 2) "HIGH" else "REDUCED"
        )
    }

    /**
     * Returns the distance in metres from the fix to the anchor location, or null when any GPS
     * field is missing, the fix is later than the event, or its age or accuracy breaks the limit;
     * for example, with a 60000 ms inclusive age limit a fix 60000 ms old passes, and with an
     * exclusive limit it fails.
     */
    private fun usableGateTag(
        evidence: EndpointEvidence,
        eventTimeEpochMillis: Long,
        primary: MatchedLocationCandidate
    ): Double? {
        val latitude = evidence.latitude ?: return null
        val longitude = evidence.longitude ?: return null
        val accuracy = evidence.accuracyMeters ?: return null
        val fixTime = evidence.fixTimeEpochMillis ?: return null
        val age = eventTimeEpochMillis - fixTime
        if (age < 0) return null
        val ageAccepted = if (rules.gateGps.maxFixAgeInclusive) {
            age <= rules.gateGps.maxFixAgeMillis
        } else {
            age < rules.gateGps.maxFixAgeMillis
        }
        val accuracyAccepted = if (rules.gateGps.maxAccuracyInclusive) {
            accuracy <= rules.gateGps.maxAccuracyMeters
        } else {
            accuracy < rules.gateGps.maxAccuracyMeters
        }
        if (!ageAccepted || !accuracyAccepted) return null
        return GeoDistance.meters(
            latitude,
            longitude,
            primary.location.latitude,
            primary.location.longitude
        )
    }

    /**
     * Sets the draft's states, evidence flags, points and first assessment; the when below checks
     * its rules in order and the first match wins.
     */
    private fun assessDirect(draft: Draft) {
        // States come only from the first travel's start and the last travel's end; intermediate
        // stops do not affect them.
        draft.startState = endpointState(draft.travels.first().startEvidence)
        draft.endState = endpointState(draft.travels.last().endEvidence)
        // Evidence flags use contributingCandidates, so endpoints beside suppressed short stops
        // are left out.
        val retained = contributingCandidates(draft)
        draft.hasWorkEvidence = retained.any {
            it.location.evidenceClass == ActivityEvidenceClass.WORK
        }
        draft.hasPersonalEvidence = retained.any {
            it.location.evidenceClass == ActivityEvidenceClass.PERSONAL
        }
        // A journey counts as normal-hours only when every leg does; one late leg makes the whole
        // journey out-of-hours.
        draft.timing = if (draft.travels.all(::normalHours)) {
            JourneyTimingContext.NORMAL_HOURS
        } else {
            JourneyTimingContext.OUT_OF_HOURS
        }
        draft.workLocationPoints = if (draft.hasWorkEvidence) rules.workLocationPoints else 0
        val hasHome = retained.any { it.location.role == "HOME" }
        // Home out-of-hours points apply only when neither end state is Work; otherwise any Home
        // role scores home normal points, and personal points are used only without a Home role.
        draft.personalPoints = when {
            hasHome && draft.timing == JourneyTimingContext.OUT_OF_HOURS &&
                draft.startState != LocationState.WORK && draft.endState != LocationState.WORK -> {
                rules.homeOutOfHoursPoints
            }
            hasHome -> rules.homeNormalPoints
            draft.hasPersonalEvidence -> rules.personalLocationPoints
            else -> 0
        }
        // Takes the best single leg score, judged by leg start times; the zero fallback cannot
        // occur because travels is never empty.
        draft.workTimePoints = draft.travels.maxOfOrNull(::workTimePoints) ?: 0
        val first = draft.travels.first()
        val last = draft.travels.last()
        // These checks look for the class among all tied candidates, while the states favour
        // Personal over Work: an end tied between a Personal and a Work location gives endState
        // PERSONAL but finalHasWork true, so the first rule marks it Work-related.
        val finalHasWork = endpointHas(last.endEvidence, ActivityEvidenceClass.WORK)
        val endpointHasWork = endpointHas(first.startEvidence, ActivityEvidenceClass.WORK) || finalHasWork
        val endpointHasPersonal = endpointHas(
            first.startEvidence,
            ActivityEvidenceClass.PERSONAL
        ) || endpointHas(last.endEvidence, ActivityEvidenceClass.PERSONAL)
        // Only a normal-hours journey from Work to a Personal end without any Work candidate at
        // the end waits for the next journey to decide it.
        draft.requiresFollowUp = draft.timing == JourneyTimingContext.NORMAL_HOURS &&
            draft.startState == LocationState.WORK &&
            draft.endState == LocationState.PERSONAL &&
            !finalHasWork

        when {
            finalHasWork -> direct(
                draft,
                JourneyAssessment.LIKELY_WORK_RELATED,
                "FINAL_WORK_DESTINATION",
                "Final destination includes Work evidence"
            )
            draft.timing == JourneyTimingContext.OUT_OF_HOURS && endpointHasWork -> direct(
                draft,
                JourneyAssessment.LIKELY_WORK_RELATED,
                "OUT_OF_HOURS_WORK_ENDPOINT",
                "Out-of-hours journey has a Work endpoint"
            )
            draft.requiresFollowUp -> {
                direct(
                    draft,
                    JourneyAssessment.MIXED_CONTEXT,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "Normal-hours Work-to-Personal journey awaits follow-up"
                )
                draft.independentWorkAnchor = false
            }
            endpointHasPersonal && !endpointHasWork -> direct(
                draft,
                JourneyAssessment.LIKELY_PERSONAL,
                "PERSONAL_WITHOUT_WORK_ENDPOINT",
                "Personal endpoint without Work endpoint"
            )
            draft.hasWorkEvidence && draft.hasPersonalEvidence -> direct(
                draft,
                JourneyAssessment.MIXED_CONTEXT,
                "BASE_LOCATION_FALLBACK",
                "Both Work and Personal evidence"
            )
            draft.hasWorkEvidence -> direct(
                draft,
                JourneyAssessment.LIKELY_WORK_RELATED,
                "BASE_LOCATION_FALLBACK",
                "Work evidence only"
            )
            draft.hasPersonalEvidence -> direct(
                draft,
                JourneyAssessment.LIKELY_PERSONAL,
                "BASE_LOCATION_FALLBACK",
                "Personal evidence only"
            )
            else -> direct(
                draft,
                JourneyAssessment.UNKNOWN,
                "BASE_LOCATION_FALLBACK",
                "No accepted location evidence"
            )
        }
    }

    /**
     * Settles each pending Work-to-Personal draft using only the draft right after it, and marks
     * it resolved before any outcome so applyNeighbouringWork leaves it alone.
     */
    private fun applyFollowUp(drafts: List<Draft>) {
        drafts.forEachIndexed { index, draft ->
            if (!draft.requiresFollowUp) return@forEachIndexed
            draft.resolvedByFollowUp = true
            draft.independentWorkAnchor = false
            val next = drafts.getOrNull(index + 1)
            val boundary = draft.boundaryStopAfter
            // Without a boundary stop the journey did not end at a matched stop, so the next draft
            // is not treated as its follow-up.
            if (next == null || boundary == null) {
                direct(
                    draft,
                    JourneyAssessment.LIKELY_PERSONAL,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "No follow-up journey"
                )
                return@forEachIndexed
            }
            // For example, a draft ending at 12:00 and a next draft starting at 12:45 give a delay
            // of 2700000 ms, checked against both limits with their inclusive flags.
            val delay = next.startTime - draft.endTime
            val minimumAccepted = if (rules.followUpMinimumInclusive) {
                delay >= rules.followUpMinimumMillis
            } else {
                delay > rules.followUpMinimumMillis
            }
            val withinWindow = if (rules.followUpMaximumInclusive) {
                delay <= rules.followUpMaximumMillis
            } else {
                delay < rules.followUpMaximumMillis
            }
            if (!minimumAccepted || !withinWindow) {
                direct(
                    draft,
                    JourneyAssessment.LIKELY_PERSONAL,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "No follow-up within configured window"
                )
                return@forEachIndexed
            }
            // Continuity needs the Personal destination and the follow-up start to share a stable
            // key, and the follow-up must be normal-hours.
            val personalDestination = draft.travels.last().endEvidence.locationMatch
                ?.primary?.location?.stableKey
            val followUpStart = next.travels.first().startEvidence.locationMatch
                ?.primary?.location?.stableKey
            if (personalDestination == null || personalDestination != followUpStart ||
                next.timing != JourneyTimingContext.NORMAL_HOURS
            ) {
                direct(
                    draft,
                    JourneyAssessment.MIXED_CONTEXT,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "Follow-up continuity is unsupported"
                )
                return@forEachIndexed
            }
            // The follow-up's end state decides: back to Work means the visit was Work-related,
            // Home or Personal means it was personal, and anything else stays Mixed.
            when (next.endState) {
                LocationState.WORK -> direct(
                    draft,
                    JourneyAssessment.LIKELY_WORK_RELATED,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "Follow-up returns from the same Personal location to Work"
                )
                LocationState.HOME, LocationState.PERSONAL -> direct(
                    draft,
                    JourneyAssessment.LIKELY_PERSONAL,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "Follow-up continues to Home or Personal"
                )
                else -> direct(
                    draft,
                    JourneyAssessment.MIXED_CONTEXT,
                    "WORK_TO_PERSONAL_FOLLOW_UP",
                    "Follow-up destination is neutral or unknown"
                )
            }
            // direct marks Work-related results as anchors, so this clears it: a journey judged
            // only through its follow-up is not an independent Work anchor.
            draft.independentWorkAnchor = false
        }
    }

    /**
     * Anchor flags are read once before the loop, so a draft changed here cannot act as an anchor
     * for the next index; the first and last drafts never change, and with fewer than three drafts
     * the loop does not run.
     */
    private fun applyNeighbouringWork(drafts: List<Draft>) {
        val anchors = drafts.map {
            it.assessment == JourneyAssessment.LIKELY_WORK_RELATED && it.independentWorkAnchor
        }
        for (index in 1 until drafts.lastIndex) {
            val draft = drafts[index]
            if (draft.assessment == JourneyAssessment.LIKELY_PERSONAL && !draft.resolvedByFollowUp &&
                anchors[index - 1] && anchors[index + 1] &&
                drafts[index - 1].timing == JourneyTimingContext.NORMAL_HOURS &&
                drafts[index + 1].timing == JourneyTimingContext.NORMAL_HOURS
            ) {
                direct(
                    draft,
                    JourneyAssessment.LIKELY_WORK_RELATED,
                    "NEIGHBOURING_WORK_CONTEXT",
                    "Immediately between two independent normal-hours Work journeys"
                )
                draft.independentWorkAnchor = false
            }
        }
    }

    /**
     * Only out-of-hours Work-related drafts get a label: Home to Work gets the on-call label; a
     * start at or after normalEnd with earlier normal-hours Work on the same reporting date gets
     * overtime; all others, such as early-morning starts, get the default label.
     */
    private fun assignOutOfHoursLabel(draft: Draft, hasPriorNormalHoursWork: Boolean) {
        if (draft.assessment != JourneyAssessment.LIKELY_WORK_RELATED ||
            draft.timing != JourneyTimingContext.OUT_OF_HOURS
        ) return
        draft.outOfHoursLabel = when {
            draft.startState == LocationState.HOME && draft.endState == LocationState.WORK -> {
                rules.possibleOnCallLabel
            }
            zoned(draft.startTime).toLocalTime() >= rules.normalEnd && hasPriorNormalHoursWork -> {
                rules.overtimeLabel
            }
            else -> rules.defaultOutOfHoursWorkLabel
        }
    }

    /**
     * Builds the output record; unlike contributingCandidates, the candidate list here includes
     * every endpoint of every travel and stop, suppressed stops too.
     */
    private fun result(draft: Draft, derivedAt: Long): SmartJourney {
        val travels = draft.travels
        val contributingEntries = (travels + draft.stops)
            .sortedBy { it.startTimeEpochMillis }
        val candidates = contributingEntries.flatMap {
            listOf(it.startEvidence, it.endEvidence)
        }.flatMap { it.locationMatch?.tiedCandidates.orEmpty() }
        val sourceEventIds = contributingEntries
            .flatMap { it.sourceEventIds }
            .distinct()
        // Raw event ids, in first-seen order without repeats, are joined with the config hash and
        // matching fingerprint, so a change to the rules or to the location packages changes both
        // the fingerprint and the id.
        val sourceFingerprint = sha256(
            sourceEventIds.joinToString("|") +
                "|${rules.configSnapshotHash}|${matchingSnapshot.fingerprint}"
        )
        val travelIds = travels.map { it.derivedEntryId }
        val stopIds = draft.stops.map { it.derivedEntryId }
        val id = "SJ:${
            sha256(sourceFingerprint).take(24)
        }"
        val start = travels.first()
        val end = travels.last()
        // intermediateLocationEvidence lists each stop as id:key:state, using the stop's start
        // match key or UNKNOWN, joined with |.
        return SmartJourney(
            smartJourneyId = id,
            sourceFingerprint = sourceFingerprint,
            activityReportingDate = reportingDate(start.startTimeEpochMillis),
            startTimeEpochMillis = start.startTimeEpochMillis,
            endTimeEpochMillis = requireNotNull(end.endTimeEpochMillis),
            sourceTravelIds = travelIds,
            sourceStopIds = stopIds,
            sourceRawEventIds = sourceEventIds,
            legCount = travels.size,
            intermediateStopCount = draft.stops.size,
            startLocationKey = start.startEvidence.locationMatch?.primary?.location?.stableKey,
            startLocationState = draft.startState,
            startLocationName = start.startEvidence.locationMatch?.primary?.location?.siteName,
            finalLocationKey = end.endEvidence.locationMatch?.primary?.location?.stableKey,
            finalLocationState = draft.endState,
            finalLocationName = end.endEvidence.locationMatch?.primary?.location?.siteName,
            intermediateLocationEvidence = draft.stops.joinToString("|") {
                "${it.derivedEntryId}:${it.startEvidence.locationMatch?.primary?.location?.stableKey ?: "UNKNOWN"}:${stopState(it)}"
            },
            workLocationPoints = draft.workLocationPoints,
            workTimePoints = draft.workTimePoints,
            personalPoints = draft.personalPoints,
            assessment = draft.assessment,
            assessmentRuleId = draft.assessmentRuleId,
            assessmentReason = draft.assessmentReason,
            timingContext = draft.timing,
            outOfHoursEvidenceLabel = draft.outOfHoursLabel,
            gateEvidence = draft.gateEvidence.takeIf { it.isNotEmpty() }?.joinToString("|"),
            gateEvidenceQuality = draft.gateQualities.takeIf { it.isNotEmpty() }?.let {
                // One REDUCED gate link makes the whole journey REDUCED.
                if ("REDUCED" in it) "REDUCED" else "HIGH"
            },
            independentWorkAnchor = draft.independentWorkAnchor,
            rulesetId = rules.rulesetId,
            rulesetVersion = rules.rulesetVersion,
            configSnapshotHash = rules.configSnapshotHash,
            locationPackageIds = matchingSnapshot.packages.map { it.packageId }.sorted(),
            locationPackageHashes = matchingSnapshot.packages.map {
                "${it.packageId}:${it.packageVersion}:${it.rowsSha256}"
            }.sorted(),
            matchedLocationTypes = candidates.map { candidate ->
                candidate.location.rawLocationType?.trim()
                    ?.uppercase(Locale.ROOT)
                    .orEmpty()
                    .ifBlank { "BLANK" }
            }.distinct().sorted(),
            matchedEvidenceClasses = candidates.map { it.location.evidenceClass }
                .distinct()
                .sortedBy { it.name },
            derivedAtEpochMillis = derivedAt
        )
    }

    /**
     * Combines both stop endpoints: no match gives UNKNOWN, any Personal candidate gives PERSONAL
     * or HOME, the latter when any candidate has role HOME, then WORK, and otherwise
     * MATCHED_NEUTRAL.
     */
    private fun stopState(entry: TravelStopEntry): LocationState {
        val matches = listOfNotNull(
            entry.startEvidence.locationMatch,
            entry.endEvidence.locationMatch
        )
        if (matches.isEmpty()) return LocationState.UNKNOWN
        val candidates = matches.flatMap { it.tiedCandidates }
        if (candidates.any { it.location.evidenceClass == ActivityEvidenceClass.PERSONAL }) {
            return if (candidates.any { it.location.role == "HOME" }) {
                LocationState.HOME
            } else {
                LocationState.PERSONAL
            }
        }
        return if (candidates.any { it.location.evidenceClass == ActivityEvidenceClass.WORK }) {
            LocationState.WORK
        } else {
            LocationState.MATCHED_NEUTRAL
        }
    }

    /**
     * Uses the same order of precedence as stopState for one endpoint; a match with an empty tied
     * list gives MATCHED_NEUTRAL, not UNKNOWN.
     */
    private fun endpointState(evidence: EndpointEvidence): LocationState {
        val candidates = evidence.locationMatch?.tiedCandidates ?: return LocationState.UNKNOWN
        if (candidates.any { it.location.evidenceClass == ActivityEvidenceClass.PERSONAL }) {
            return if (candidates.any { it.location.role == "HOME" }) {
                LocationState.HOME
            } else {
                LocationState.PERSONAL
            }
        }
        return if (candidates.any { it.location.evidenceClass == ActivityEvidenceClass.WORK }) {
            LocationState.WORK
        } else {
            LocationState.MATCHED_NEUTRAL
        }
    }

    /**
     * True when any tied candidate at this endpoint has the given class, whatever the endpoint's
     * overall state.
     */
    private fun endpointHas(
        evidence: EndpointEvidence,
        target: ActivityEvidenceClass
    ): Boolean {
        return evidence.locationMatch?.tiedCandidates.orEmpty()
            .any { it.location.evidenceClass == target }
    }

    /**
     * Collects distinct roles from both stop endpoints in the order first seen.
     */
    private fun stopRoles(entry: TravelStopEntry): Set<String> {
        return listOfNotNull(
            entry.startEvidence.locationMatch,
            entry.endEvidence.locationMatch
        ).flatMap { it.tiedCandidates }
            .mapTo(linkedSetOf()) { it.location.role }
    }

    // Endpoint evidence next to a suppressed intermediate stop does not contribute
    private fun contributingCandidates(draft: Draft): List<MatchedLocationCandidate> {
        // For leg k the start is kept unless stop k-1 was suppressed, and the end unless stop k
        // was; for example, with T0, S0 suppressed and T1, only T0's start and T1's end count.
        return draft.travels.mapIndexed { index, travel ->
            buildList {
                if (index == 0 || draft.stops.getOrNull(index - 1)?.derivedEntryId
                    !in draft.suppressedStopIds
                ) add(travel.startEvidence)
                if (index == draft.travels.lastIndex ||
                    draft.stops.getOrNull(index)?.derivedEntryId !in draft.suppressedStopIds
                ) add(travel.endEvidence)
            }
        }.flatten().flatMap { it.locationMatch?.tiedCandidates.orEmpty() }
    }

    /**
     * A leg is normal-hours only if it starts and ends on the same local date, starts on a working
     * day at or after normalStart, and ends at or before normalEnd; a leg that crosses midnight
     * never qualifies.
     */
    private fun normalHours(travel: TravelStopEntry): Boolean {
        val end = travel.endTimeEpochMillis ?: return false
        val date = zoned(travel.startTimeEpochMillis)
        val endDate = zoned(end)
        return date.toLocalDate() == endDate.toLocalDate() &&
            date.dayOfWeek in rules.workingDays &&
            date.toLocalTime() >= rules.normalStart &&
            endDate.toLocalTime() <= rules.normalEnd
    }

    /**
     * Scores by start time alone: a non-working day uses its own score, then normal, early
     * shoulder, late shoulder and outside bands apply, each with its lower bound included and
     * upper bound excluded.
     */
    private fun workTimePoints(travel: TravelStopEntry): Int {
        val start = zoned(travel.startTimeEpochMillis)
        if (start.dayOfWeek !in rules.workingDays) return rules.nonWorkingDayWorkPoints
        val time = start.toLocalTime()
        return when {
            time >= rules.normalStart && time < rules.normalEnd -> rules.normalWorkPoints
            time >= rules.earlyStart && time < rules.normalStart -> rules.shoulderWorkPoints
            time >= rules.normalEnd && time < rules.lateEnd -> rules.shoulderWorkPoints
            else -> rules.outsideWorkPoints
        }
    }

    /**
     * Every assessment goes through here, and it resets independentWorkAnchor to whether the
     * result is Work-related; callers that must not create anchors clear the flag afterwards.
     */
    private fun direct(
        draft: Draft,
        assessment: JourneyAssessment,
        ruleId: String,
        reason: String
    ) {
        draft.assessment = assessment
        draft.assessmentRuleId = ruleId
        draft.assessmentReason = reason
        draft.independentWorkAnchor = assessment == JourneyAssessment.LIKELY_WORK_RELATED
    }

    /**
     * Reporting dates use the rules' zone and reportingDayStart, so the reporting day can differ
     * from the calendar date.
     */
    private fun reportingDate(epochMillis: Long): LocalDate {
        return activityReportingDate(epochMillis, rules.zoneId, rules.reportingDayStart)
    }

    /**
     * All local date and time checks use the rules' zone, not the device default.
     */
    private fun zoned(epochMillis: Long): ZonedDateTime {
        return Instant.ofEpochMilli(epochMillis).atZone(rules.zoneId)
    }
}
