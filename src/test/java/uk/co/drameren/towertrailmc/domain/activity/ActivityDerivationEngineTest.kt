/*
 * Runs the Activity derivation engine with the shipped rules over one made-up drive. The drive is
 * an enter transition and an exit transition half an hour apart, each with a GPS fix, plus a list
 * of saved locations to match against. From these the engine builds travel and stop entries and a
 * smart journey. The tests check which location each end matches, how the journey is classed as
 * work or personal, and its reporting date and timing context. Every location and fix sits at
 * longitude -0.1, so only latitude separates them; 0.05° of latitude is about 5.6 km.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ActivityDerivationEngineTest {
    private fun location(key: String, latitude: Double, evidence: ActivityEvidenceClass, role: String) =
        ActivityLocation(
            stableKey = key, locationId = key, packageId = null, packageVersion = null, rowsSha256 = null,
            ownership = ActivityLocationOwnership.PERSONAL_REPOSITORY, siteName = key, postcode = "AB1 2CD",
            latitude = latitude, longitude = -0.1, gateContinuationRadiusMeters = null,
            rawLocationType = evidence.name, evidenceClass = evidence, externalSiteId = null,
            sourceFlag = null, role = role,
        )

    /**
     * Every time field is set to the same instant, and the other numeric fields are zero.
     */
    private fun transition(id: String, type: Int, time: Long) =
        RawActivityTransition(id, id, "batch", ActivityRecognitionCodes.IN_VEHICLE, type, 0L, time, time, 0L, time)

    /**
     * An 8 m accuracy, within the 20 m high-accuracy bound of the shipped rules, which is why the
     * start evidence is rated HIGH_ACCURACY.
     */
    private fun fix(id: String, tag: GpsTagType, latitude: Double, time: Long) =
        ActivityLocationEvidence("gps-$id", id, tag, LocationEvidenceStatus.CAPTURED, latitude, -0.1, 8f, time, time, time)

    @Test
    fun driveFromHomeToWorkIsOneWorkJourney() {
        val home = location("home", 51.50, ActivityEvidenceClass.PERSONAL, "HOME")
        val work = location("depot", 51.55, ActivityEvidenceClass.WORK, "NONE")
        val result = drive(8, 51.50, 51.55, listOf(home, work))

        // The exit leaves a closed travel entry, followed by a stop that stays open because
        // nothing ends it.
        val (travel, stop) = result.travelStops
        assertEquals(TravelStopType.TRAVEL to TravelStopStatus.CLOSED, travel.entryType to travel.status)
        assertEquals(GpsQualityState.HIGH_ACCURACY, travel.startEvidence.quality)
        assertEquals("depot", travel.endEvidence.locationMatch?.primary?.location?.stableKey)
        assertEquals(TravelStopType.STOP to TravelStopStatus.OPEN, stop.entryType to stop.status)
        val journey = result.smartJourneys.single()
        // The date is 8 June because the drive at 08:30 comes after the 05:00 reporting-day start.
        assertEquals(LocalDate.of(2026, 6, 8), journey.activityReportingDate)
        assertEquals(LocationState.HOME to LocationState.WORK, journey.startLocationState to journey.finalLocationState)
        assertEquals(JourneyAssessment.LIKELY_WORK_RELATED, journey.assessment)
        assertEquals("FINAL_WORK_DESTINATION", journey.assessmentRuleId)
        assertEquals(JourneyTimingContext.NORMAL_HOURS, journey.timingContext)
        assertEquals(listOf(travel.derivedEntryId), journey.sourceTravelIds)
    }

    @Test
    fun aWorkDestinationTiedWithAPersonalPlaceStaysWorkRelated() {
        val depot = location("depot", 51.50, ActivityEvidenceClass.WORK, "NONE")
        // A customer site and a friend's house at the same point: both are candidates of the end.
        val site = location("site", 51.55, ActivityEvidenceClass.WORK, "NONE")
        val friend = location("friend", 51.55, ActivityEvidenceClass.PERSONAL, "NONE")
        // Both "site" and "friend" match the end, so the final state reads PERSONAL, yet the work
        // candidate still decides the assessment.
        val journey = drive(10, 51.50, 51.55, listOf(depot, site, friend)).smartJourneys.single()
        assertEquals(LocationState.WORK to LocationState.PERSONAL, journey.startLocationState to journey.finalLocationState)
        assertEquals(JourneyAssessment.LIKELY_WORK_RELATED, journey.assessment)
        assertEquals("FINAL_WORK_DESTINATION", journey.assessmentRuleId)
    }

    /** A half-hour drive from [hour]:30 on Monday 8 June 2026, London time, between two latitudes. */
    private fun drive(hour: Int, from: Double, to: Double, locations: List<ActivityLocation>): ActivityDerivationResult {
        // June is British Summer Time, so hour 10 gives 10:30 London time, which is 09:30Z.
        val start = ZonedDateTime.of(2026, 6, 8, hour, 30, 0, 0, ZoneId.of("Europe/London")).toInstant().toEpochMilli()
        val end = start + 30 * 60_000L
        return ActivityDerivationEngine(ActivityRules.loadActive()).derive(
            transitions = listOf(transition("enter", ActivityRecognitionCodes.ENTER, start), transition("exit", ActivityRecognitionCodes.EXIT, end)),
            evidence = listOf(fix("enter", GpsTagType.DRIVE_START, from, start), fix("exit", GpsTagType.DRIVE_END, to, end)),
            snapshot = ActivityMatchingSnapshot(emptyList(), null, locations),
            nowEpochMillis = end + 60 * 60_000L,
        )
    }
}
