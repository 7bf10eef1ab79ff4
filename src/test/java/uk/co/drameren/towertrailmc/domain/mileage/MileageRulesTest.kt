/*
 * Checks MileageRules.calculateReport, which pairs a previous reading with a closing one. The
 * report's miles are the odometer difference and its gap is counted in calendar days. A closing
 * reading lower than the previous one is refused with a fixed message.
 */
package uk.co.drameren.towertrailmc.domain.mileage

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class MileageRulesTest {
    private fun reading(date: LocalDate, miles: Long, kind: ReadingKind) =
        OdometerReading("r-$miles", "van", date, miles, kind, 0L, 0L, null)

    @Test
    fun reportTakesTheOdometerDifference() {
        val opening = reading(LocalDate.of(2026, 3, 2), 12_000, ReadingKind.OPENING)
        val closing = reading(LocalDate.of(2026, 3, 5), 12_340, ReadingKind.CLOSING)
        val report = MileageRules.calculateReport(opening, closing)
        // 12,340 − 12,000 = 340 miles, and 2 to 5 March is a gap of 3 days.
        assertEquals(340L, report.authoritativeMiles)
        assertEquals(3L, report.accountingDateGap)
        assertEquals(closing, report.closingReading)
    }

    @Test
    fun refusesAClosingReadingBelowThePreviousOne() {
        val error = assertThrows(IllegalArgumentException::class.java) {
            MileageRules.calculateReport(
                reading(LocalDate.of(2026, 3, 2), 12_000, ReadingKind.OPENING),
                reading(LocalDate.of(2026, 3, 5), 11_999, ReadingKind.CLOSING),
            )
        }
        assertEquals("Closing odometer cannot be lower than the previous reading.", error.message)
    }
}
