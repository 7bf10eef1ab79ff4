/*
 * Pairs a previous and a closing reading with derived miles, date gap and multi-day flag.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class ReportCalculation(
    val previousReading: OdometerReading,
    val closingReading: OdometerReading,
    val authoritativeMiles: Long,
    val accountingDateGap: Long,
    val isMultiDayPeriod: Boolean,
)
