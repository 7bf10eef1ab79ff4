/*
 * Holds a half-open instant range, start inclusive and endExclusive exclusive, covering one
 * reporting date.
 */
package uk.co.drameren.towertrailmc.domain.time

import java.time.Instant
import java.time.LocalDate

data class ReportingWindow(
    val date: LocalDate,
    val start: Instant,
    val endExclusive: Instant,
)
