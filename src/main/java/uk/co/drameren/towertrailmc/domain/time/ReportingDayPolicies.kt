/*
 * Holds the shared helpers for the day policies: one shifts instants to boundary-based London
 * dates, the other turns a date into a half-open window that maps back to that date.
 */
package uk.co.drameren.towertrailmc.domain.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

private val LONDON_ZONE: ZoneId = ZoneId.of("Europe/London")

internal fun dateForBoundary(
    instant: Instant,
    boundary: LocalTime,
): LocalDate {
    val localDateTime = instant.atZone(LONDON_ZONE)
    // The check is strictly before, so exactly 05:00 on the 3rd starts the 3rd.
    return if (localDateTime.toLocalTime().isBefore(boundary)) {
        localDateTime.toLocalDate().minusDays(1)
    } else {
        localDateTime.toLocalDate()
    }
}

internal fun windowForBoundary(
    date: LocalDate,
    boundary: LocalTime,
): ReportingWindow {
    val start = date.atTime(boundary).atZone(LONDON_ZONE).toInstant()
    // The end is built from the next date rather than start plus 24 hours, so clock-change days
    // yield 23 or 25 hour windows.
    val endExclusive = date.plusDays(1).atTime(boundary).atZone(LONDON_ZONE).toInstant()
    return ReportingWindow(date = date, start = start, endExclusive = endExclusive)
}
