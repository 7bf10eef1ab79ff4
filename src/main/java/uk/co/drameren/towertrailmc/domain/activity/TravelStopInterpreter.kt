/*
 * Turns raw in-vehicle activity transitions into an alternating timeline of travel and stop
 * entries, using per-event GPS evidence and known locations. derive first keeps one evidence
 * attempt per event, then vehicleCandidates pairs ENTER and EXIT events into journeys, merging
 * short or nearby gaps and splitting at personal-location arrivals. Candidates whose points all
 * stay within a small radius are held back as suspect and only flag the stops they fall in. Each
 * remaining journey becomes a TRAVEL entry, and every closed travel is followed by a STOP entry
 * running to the next travel's start.
 */
package uk.co.drameren.towertrailmc.domain.activity

/**
 * Holds no mutable state between calls, so derive gives the same entries for the same inputs and
 * rules.
 */
class TravelStopInterpreter(private val rules: ActivityRules) {
    private val matcher = ActivityLocationMatcher(rules)

    fun derive(
        transitions: List<RawActivityTransition>,
        evidence: List<ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
        nowEpochMillis: Long,
        derivedAtEpochMillis: Long,
    ): List<TravelStopEntry> {
        // Keep one evidence attempt per event, replacing it only with a strictly preferred attempt
        val evidenceByEventId = evidence
            .groupingBy { it.eventId }
            .reduce { _, first, second ->
                if (EVIDENCE_PREFERENCE.compare(second, first) >= 0) first else second
            }
        // Candidates come out in chronological order of their start event, which the suspect scan
        // below depends on.
        val candidates = vehicleCandidates(transitions, evidenceByEventId, locations, nowEpochMillis)
        val (suspectCandidates, travelCandidates) = candidates.partition {
            it.isSuspectStationaryCandidate(evidenceByEventId)
        }
        // Open travels are kept whatever their length; a closed travel shorter than
        // minimumTravelDurationMillis is dropped, so the stop before it runs on to the next kept
        // travel.
        val travels = travelCandidates
            .filter { it.end == null || it.duration >= rules.minimumTravelDurationMillis }
            .map { it.toTravel(evidenceByEventId, locations, derivedAtEpochMillis) }
        val travelsAndStops = mutableListOf<TravelStopEntry>()
        // Travels and suspects are both chronological, so this pointer only moves forward and each
        // suspect is passed over at most once across the whole loop.
        var suspectScanIndex = 0
        travels.forEachIndexed { index, travel ->
            travelsAndStops += travel
            val nextTravel = travels.getOrNull(index + 1)
            if (travel.status == TravelStopStatus.CLOSED) {
                val stopStart = requireNotNull(travel.endTimeEpochMillis)
                // Skips suspects that began before this stop; a suspect starting exactly at
                // stopStart still counts.
                while (suspectScanIndex < suspectCandidates.size &&
                    suspectCandidates[suspectScanIndex].start.eventTimeEpochMillis < stopStart
                ) {
                    suspectScanIndex++
                }
                val suspectCandidate = suspectCandidates.getOrNull(suspectScanIndex)
                // The first suspect at or after the stop start flags the stop only if it begins no
                // later than the next travel's start, or at any time when this is the last travel.
                // For example, a stop from 10:00 to 11:00 is flagged by a suspect starting at
                // 10:30 but not by one starting at 11:05.
                val hasSuspectActivity = suspectCandidate != null &&
                    (nextTravel == null ||
                        suspectCandidate.start.eventTimeEpochMillis <= nextTravel.startTimeEpochMillis)
                travelsAndStops += travel.stopAfter(nextTravel, hasSuspectActivity, derivedAtEpochMillis)
            }
        }
        return travelsAndStops
    }

    private fun vehicleCandidates(
        transitions: List<RawActivityTransition>,
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
        nowEpochMillis: Long,
    ): List<Candidate> {
        // Ties on event time are broken by eventId, so equal-time events are processed in a fixed
        // order.
        val vehicleEvents = transitions
            .filter { it.activityType == ActivityRecognitionCodes.IN_VEHICLE }
            .sortedWith(compareBy(RawActivityTransition::eventTimeEpochMillis, RawActivityTransition::eventId))
        val candidates = mutableListOf<Candidate>()
        // open is the ENTER that started the current journey, pendingExit the latest EXIT seen
        // since, and sources every event credited to that journey so far.
        var open: RawActivityTransition? = null
        var pendingExit: RawActivityTransition? = null
        var sources = mutableListOf<RawActivityTransition>()
        var index = 0
        while (index < vehicleEvents.size) {
            val event = vehicleEvents[index]
            when (event.transitionType) {
                ActivityRecognitionCodes.ENTER -> {
                    // Starting a journey discards any older pending exit and begins a fresh source
                    // list.
                    if (open == null) {
                        open = event
                        pendingExit = null
                        sources = mutableListOf(event)
                    } else {
                        val currentExit = pendingExit
                        val gap = currentExit?.let { event.eventTimeEpochMillis - it.eventTimeEpochMillis }
                        // A re-entry merges into the open journey only if it follows a pending
                        // exit, the gap passes the merge window and shouldMergeGap agrees. An
                        // ENTER while a journey is open but no exit is pending falls through every
                        // branch and is ignored.
                        if (currentExit != null && gap != null && gap >= 0L &&
                            rules.mergeWindow.acceptsMaximum(gap) && shouldMergeGap(
                                open,
                                currentExit,
                                event,
                                evidenceByEventId,
                            )
                        ) {
                            val arrival = personalArrivalCluster(
                                journeyStart = open,
                                firstExit = currentExit,
                                firstEnter = event,
                                events = vehicleEvents,
                                firstOptionalIndex = index + 1,
                                evidenceByEventId = evidenceByEventId,
                                locations = locations,
                            )
                            // An arrival at a personal place other than the journey start ends the
                            // journey at the first exit even though the gap would otherwise merge.
                            if (arrival != null) {
                                val optionalExit = arrival.followingExit
                                // A long stop was found inside the arrival cluster, so the events
                                // up to it are absorbed and the loop resumes at the re-entry after
                                // it, with that exit pending.
                                if (optionalExit != null) {
                                    sources.add(currentExit)
                                    sources.add(event)
                                    sources.addAll(vehicleEvents.subList(index + 1, arrival.nextIndex))
                                    pendingExit = optionalExit
                                    index = arrival.nextIndex
                                    continue
                                }
                                // The journey closes at the first exit, and a new one opens at the
                                // last re-entry of the cluster; the intermediate arrival events
                                // join neither source list.
                                candidates += Candidate(open, currentExit, sources + currentExit)
                                open = arrival.finalEnter
                                pendingExit = null
                                sources = mutableListOf(open)
                                index = arrival.nextIndex
                                continue
                            }
                            sources.add(currentExit)
                            sources.add(event)
                            pendingExit = null
                        } else if (currentExit != null) {
                            candidates += Candidate(open, currentExit, sources + currentExit)
                            open = event
                            pendingExit = null
                            sources = mutableListOf(event)
                        }
                    }
                }

                // An EXIT with no open journey is ignored; a later EXIT replaces an earlier
                // pending one.
                ActivityRecognitionCodes.EXIT -> if (open != null) pendingExit = event
                else -> Unit
            }
            index++
        }
        if (open != null) {
            val exitBeforeClose = pendingExit
            // A trailing exit closes the last journey only once more than the merge window has
            // passed since it. For example, with a five-minute window, an exit three minutes
            // before now leaves the journey open, because a re-entry could still merge.
            val closingExit = if (exitBeforeClose != null &&
                nowEpochMillis - exitBeforeClose.eventTimeEpochMillis > rules.mergeWindow.millis
            ) {
                exitBeforeClose
            } else {
                null
            }
            val sourceSet = if (closingExit == null) sources.toList() else sources + closingExit
            candidates += Candidate(open, closingExit, sourceSet)
        }
        return candidates
    }

    /**
     * Decides merging by distance from the journey's start point: any missing start point, a gap
     * shorter than minimumRealStopGapMillis, or no points at the exit and re-entry all favour
     * merging.
     */
    private fun shouldMergeGap(
        start: RawActivityTransition,
        exit: RawActivityTransition,
        reenter: RawActivityTransition,
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
    ): Boolean {
        val gap = reenter.eventTimeEpochMillis - exit.eventTimeEpochMillis
        if (gap < rules.minimumRealStopGapMillis) return true
        val start = evidenceByEventId[start.eventId].pointOrNull() ?: return true
        val gapPoints = listOfNotNull(
            evidenceByEventId[exit.eventId].pointOrNull(),
            evidenceByEventId[reenter.eventId].pointOrNull(),
        )
        if (gapPoints.isEmpty()) return true
        return gapPoints.all {
            GeoDistance.meters(start.first, start.second, it.first, it.second) <= rules.realStopDistanceMeters
        }
    }

    /**
     * Returns null unless the first gap is short, the journey start and first exit both match
     * personal locations, the re-entry matches the same one and it differs from the start. It then
     * absorbs following EXIT/ENTER pairs at that same place while their gaps stay short.
     */
    private fun personalArrivalCluster(
        journeyStart: RawActivityTransition,
        firstExit: RawActivityTransition,
        firstEnter: RawActivityTransition,
        events: List<RawActivityTransition>,
        firstOptionalIndex: Int,
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
    ): ArrivalCluster? {
        if (firstEnter.eventTimeEpochMillis - firstExit.eventTimeEpochMillis >= rules.minimumRealStopGapMillis) {
            return null
        }
        val journeyLocation = journeyStart.personalLocationKey(evidenceByEventId, locations) ?: return null
        val arrivalLocation = firstExit.personalLocationKey(evidenceByEventId, locations) ?: return null
        if (firstEnter.personalLocationKey(evidenceByEventId, locations) != arrivalLocation ||
            arrivalLocation == journeyLocation
        ) {
            return null
        }

        var finalEnter = firstEnter
        var nextIndex = firstOptionalIndex
        while (nextIndex + 1 < events.size) {
            val optionalExit = events[nextIndex]
            val optionalEnter = events[nextIndex + 1]
            // The cluster ends at the first pair that is not an EXIT followed by an ENTER, or that
            // leaves the arrival location.
            if (optionalExit.transitionType != ActivityRecognitionCodes.EXIT ||
                optionalEnter.transitionType != ActivityRecognitionCodes.ENTER ||
                optionalExit.personalLocationKey(evidenceByEventId, locations) != arrivalLocation ||
                optionalEnter.personalLocationKey(evidenceByEventId, locations) != arrivalLocation
            ) {
                break
            }
            val gap = optionalEnter.eventTimeEpochMillis - optionalExit.eventTimeEpochMillis
            // A long gap inside the cluster is returned as followingExit, with nextIndex pointing
            // at its ENTER so the caller processes that re-entry next.
            if (gap >= rules.minimumRealStopGapMillis) {
                return ArrivalCluster(
                    finalEnter = finalEnter,
                    nextIndex = nextIndex + 1,
                    followingExit = optionalExit,
                )
            }
            finalEnter = optionalEnter
            nextIndex += 2
        }
        // nextIndex is the first event not consumed by the cluster.
        return ArrivalCluster(finalEnter = finalEnter, nextIndex = nextIndex)
    }

    /**
     * Yields the primary match's stable key only when the match carries PERSONAL evidence; no
     * point or no match also gives null.
     */
    private fun RawActivityTransition.personalLocationKey(
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
    ): String? {
        val point = evidenceByEventId[eventId].pointOrNull() ?: return null
        val match = matcher.match(point.first, point.second, locations) ?: return null
        return match.primary.location.stableKey.takeIf { ActivityEvidenceClass.PERSONAL in match.evidenceClasses }
    }

    /**
     * Without an end event the travel is OPEN and its end evidence is MISSING.
     */
    private fun Candidate.toTravel(
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
        derivedAtEpochMillis: Long,
    ): TravelStopEntry {
        val closingExit = end
        val startEvidence = endpoint(start, evidenceByEventId, locations)
        val endEvidence = closingExit?.let { endpoint(it, evidenceByEventId, locations) } ?: missingEndpoint()
        // The entry id is hashed from the ordered source ids and the ruleset version, so the same
        // journey re-derived under the same rules keeps its id.
        val sourceIds = sources.map(RawActivityTransition::eventId)
        return TravelStopEntry(
            derivedEntryId = deterministicId("TRAVEL", sourceIds, rules.rulesetVersion),
            entryType = TravelStopType.TRAVEL,
            status = if (closingExit == null) TravelStopStatus.OPEN else TravelStopStatus.CLOSED,
            startEventId = start.eventId,
            endEventId = closingExit?.eventId,
            sourceEventIds = sourceIds,
            startTimeEpochMillis = start.eventTimeEpochMillis,
            endTimeEpochMillis = closingExit?.eventTimeEpochMillis,
            durationMillis = closingExit?.let { it.eventTimeEpochMillis - start.eventTimeEpochMillis },
            diagnosticNote = null,
            startEvidence = startEvidence,
            endEvidence = endEvidence,
            derivationVersion = rules.rulesetVersion,
            derivedAtEpochMillis = derivedAtEpochMillis,
        )
    }

    /**
     * Only called for closed travels, so endTimeEpochMillis is required; the stop stays OPEN when
     * no travel follows.
     */
    private fun TravelStopEntry.stopAfter(
        nextTravel: TravelStopEntry?,
        hasSuspectActivityDuringStop: Boolean,
        derivedAtEpochMillis: Long,
    ): TravelStopEntry {
        val stopStart = requireNotNull(endTimeEpochMillis)
        val stopEnd = nextTravel?.startTimeEpochMillis
        val sourceIds = listOfNotNull(endEventId, nextTravel?.startEventId)
        // The stop times are added to the hashed sources, so a stop with no following travel gets
        // an id ending in the OPEN marker, and a new id once it closes.
        return TravelStopEntry(
            derivedEntryId = deterministicId(
                "STOP",
                sourceIds + "$stopStart:${stopEnd ?: "OPEN"}",
                rules.rulesetVersion,
            ),
            entryType = TravelStopType.STOP,
            status = if (nextTravel == null) TravelStopStatus.OPEN else TravelStopStatus.CLOSED,
            startEventId = endEventId,
            endEventId = nextTravel?.startEventId,
            sourceEventIds = sourceIds,
            startTimeEpochMillis = stopStart,
            endTimeEpochMillis = stopEnd,
            durationMillis = stopEnd?.minus(stopStart),
            diagnosticNote = "Suspect work environment activity"
                .takeIf { hasSuspectActivityDuringStop },
            startEvidence = endEvidence,
            endEvidence = nextTravel?.startEvidence ?: missingEndpoint(),
            derivationVersion = rules.rulesetVersion,
            derivedAtEpochMillis = derivedAtEpochMillis,
        )
    }

    private fun endpoint(
        transition: RawActivityTransition,
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
        locations: List<ActivityLocation>,
    ): EndpointEvidence {
        val evidence = evidenceByEventId[transition.eventId]
        val quality = gpsQuality(transition.eventTimeEpochMillis, evidence)
        return EndpointEvidence(
            latitude = evidence?.latitude,
            longitude = evidence?.longitude,
            accuracyMeters = evidence?.accuracyMeters,
            fixTimeEpochMillis = evidence?.fixTimeEpochMillis,
            capturedTimeEpochMillis = evidence?.capturedTimeEpochMillis,
            quality = quality,
            locationMatch = if (quality == GpsQualityState.MISSING) {
                null
            } else {
                matcher.match(evidence?.latitude, evidence?.longitude, locations)
            },
        )
    }

    /**
     * Checks run in order, so a stale fix is reported as STALE even with good accuracy. A fix time
     * of null skips the staleness check. For example, if highAccuracyMeters were 20 and
     * moderateAccuracyMeters 50, an accuracy of 30 gives MODERATE_ACCURACY, and a negative
     * accuracy falls through to LOW_ACCURACY.
     */
    private fun gpsQuality(
        eventTimeEpochMillis: Long,
        evidence: ActivityLocationEvidence?,
    ): GpsQualityState = when {
        evidence?.latitude == null || evidence.longitude == null -> GpsQualityState.MISSING
        evidence.fixTimeEpochMillis != null &&
            eventTimeEpochMillis - evidence.fixTimeEpochMillis > rules.gpsStaleMillis -> GpsQualityState.STALE
        evidence.accuracyMeters == null -> GpsQualityState.UNKNOWN_ACCURACY
        evidence.accuracyMeters in 0f..rules.highAccuracyMeters -> GpsQualityState.HIGH_ACCURACY
        evidence.accuracyMeters in 0f..rules.moderateAccuracyMeters -> GpsQualityState.MODERATE_ACCURACY
        else -> GpsQualityState.LOW_ACCURACY
    }

    /**
     * A closed candidate of at least the minimum travel duration counts as suspect when its start
     * and end points lie within suspectStationaryRadiusMeters of each other, and every source
     * event that has a point lies within that radius of the origin. A missing start or end point
     * rules it out.
     */
    private fun Candidate.isSuspectStationaryCandidate(
        evidenceByEventId: Map<String, ActivityLocationEvidence>,
    ): Boolean {
        val closingExit = end ?: return false
        if (duration < rules.minimumTravelDurationMillis) return false
        val origin = evidenceByEventId[start.eventId].pointOrNull() ?: return false
        val destination = evidenceByEventId[closingExit.eventId].pointOrNull() ?: return false
        val endpointMovement = GeoDistance.meters(
            startLatitude = origin.first,
            startLongitude = origin.second,
            endLatitude = destination.first,
            endLongitude = destination.second,
        )
        if (endpointMovement > rules.suspectStationaryRadiusMeters) return false
        return sources
            .asSequence()
            .mapNotNull { evidenceByEventId[it.eventId].pointOrNull() }
            .all {
                GeoDistance.meters(origin.first, origin.second, it.first, it.second) <=
                    rules.suspectStationaryRadiusMeters
            }
    }

    /**
     * Needs both coordinates; either one missing gives null.
     */
    private fun ActivityLocationEvidence?.pointOrNull(): Pair<Double, Double>? {
        val latitude = this?.latitude ?: return null
        val longitude = this?.longitude ?: return null
        return latitude to longitude
    }

    /**
     * Open candidates have duration 0, which keeps them out of the suspect set.
     */
    private val Candidate.duration: Long
        get() = end?.let { it.eventTimeEpochMillis - start.eventTimeEpochMillis } ?: 0L

    /**
     * Hashes the type, version and joined sources, then keeps the type as a readable prefix before
     * the first 24 characters of the digest.
     */
    private fun deterministicId(type: String, sources: List<String>, version: Int): String =
        "$type:${sha256("$type|$version|${sources.joinToString("|")}").take(24)}"

    private fun missingEndpoint(): EndpointEvidence = EndpointEvidence(
        latitude = null,
        longitude = null,
        accuracyMeters = null,
        fixTimeEpochMillis = null,
        capturedTimeEpochMillis = null,
        quality = GpsQualityState.MISSING,
    )

    /**
     * end is null while the journey is still open; sources lists the events credited to it in
     * processing order.
     */
    private data class Candidate(
        val start: RawActivityTransition,
        val end: RawActivityTransition?,
        val sources: List<RawActivityTransition>,
    )

    /**
     * followingExit is set only when a long gap ends the cluster early.
     */
    private data class ArrivalCluster(
        val finalEnter: RawActivityTransition,
        val nextIndex: Int,
        val followingExit: RawActivityTransition? = null,
    )

    private companion object {
        // Prefers CAPTURED evidence, then the later attempt; derive replaces a kept attempt only
        // when the newer one is strictly ahead, so full ties keep the first seen.
        val EVIDENCE_PREFERENCE = compareByDescending<ActivityLocationEvidence> {
            it.status == LocationEvidenceStatus.CAPTURED
        }.thenByDescending { it.attemptedAtEpochMillis }
    }
}
