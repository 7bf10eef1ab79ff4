/*
 * Shared helpers for activity data: one maps a timestamp to its reporting day, the other gives the
 * SHA-256 hex of a string's UTF-8 bytes.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

fun activityReportingDate(
    epochMillis: Long,
    zoneId: ZoneId = ZoneId.of("Europe/London"),
    dayStart: LocalTime = LocalTime.of(5, 0),
): LocalDate {
    val local = Instant.ofEpochMilli(epochMillis).atZone(zoneId)
    // Times before dayStart count toward the previous day: 04:59 local reports under the prior
    // date, while 05:00 reports under its own date.
    return if (local.toLocalTime() < dayStart) local.toLocalDate().minusDays(1) else local.toLocalDate()
}

fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray()).toHexString()
