/*
 * Checks the bundled activity ruleset. The shipped resource must load with the expected zone,
 * reporting-day start, GPS accuracy bands and gate radius. The strict parser must reject an extra
 * top-level key, and a decimal written where a whole number is required. The broken inputs are
 * made by editing the shipped text, so each differs from the valid file by just that one change.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivityRulesTest {
    private val shipped = ActivityRules::class.java.classLoader
        .getResourceAsStream(ActivityRules.RESOURCE_NAME)!!.bufferedReader().use { it.readText() }

    @Test
    fun shippedRulesetLoads() {
        val rules = ActivityRules.loadActive()
        assertEquals(ZoneId.of("Europe/London"), rules.zoneId)
        assertEquals(LocalTime.of(5, 0), rules.reportingDayStart)
        assertEquals(20f, rules.highAccuracyMeters)
        assertEquals(50f, rules.moderateAccuracyMeters)
        assertEquals(220, rules.defaultGateRadiusMeters)
    }

    @Test
    fun refusesUnknownKeysAndFractionalWholeNumbers() {
        val unknown = assertThrows(IllegalArgumentException::class.java) {
            // replaceFirst puts the new key right after the root object's opening brace.
            ActivityRules.parse(shipped.replaceFirst("{", "{\"extra_rule\": true,"))
        }
        assertTrue(unknown.message!!.contains("Unknown ruleset key(s) at root: extra_rule"))
        val fractional = assertThrows(IllegalStateException::class.java) {
            // This fault surfaces as a different exception type from the unknown key.
            ActivityRules.parse(shipped.replace("\"match_radius_meters\": 220", "\"match_radius_meters\": 220.0"))
        }
        assertTrue(fractional.message!!.contains("match_radius_meters"))
    }
}
