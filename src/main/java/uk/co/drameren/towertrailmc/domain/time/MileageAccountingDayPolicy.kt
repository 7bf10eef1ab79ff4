/*
 * Maps instants to reporting dates whose day runs from 08:00 London time, and maps dates back to
 * windows.
 */
package uk.co.drameren.towertrailmc.domain.time

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime

object MileageAccountingDayPolicy {
    /**
     * With this boundary, 07:30 on the 3rd counts toward the 2nd.
     */
    private val boundary: LocalTime = LocalTime.of(8, 0)

    fun dateFor(instant: Instant): LocalDate = dateForBoundary(instant, boundary)

    fun windowFor(date: LocalDate): ReportingWindow = windowForBoundary(date, boundary)
}
