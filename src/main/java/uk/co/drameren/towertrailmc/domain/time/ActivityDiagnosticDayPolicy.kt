/*
 * Maps instants to reporting dates whose day starts at 05:00 London time, and maps dates back to
 * their windows.
 */
package uk.co.drameren.towertrailmc.domain.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

object ActivityDiagnosticDayPolicy {
    /**
     * With this boundary, an instant at 04:59 local time belongs to the previous date.
     */
    private val boundary: LocalTime = LocalTime.of(5, 0)

    fun dateFor(instant: Instant): LocalDate = dateForBoundary(instant, boundary)

    fun windowFor(date: LocalDate): ReportingWindow = windowForBoundary(date, boundary)
}
