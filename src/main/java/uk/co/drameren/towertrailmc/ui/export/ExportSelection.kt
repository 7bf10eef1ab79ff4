/*
 * Holds the user's export choices as Compose snapshot state, so composables that read a property
 * recompose when it is set.
 */
package uk.co.drameren.towertrailmc.ui.export

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import java.time.ZoneId

class ExportSelection(today: LocalDate = LocalDate.now(ZoneId.of("Europe/London"))) {
    var productName: String by mutableStateOf("STANDARD_MILEAGE")
    var vehicleId: String? by mutableStateOf(null)
    // Default range covers the whole previous calendar month
    var fromDate: String by mutableStateOf(today.minusMonths(1).withDayOfMonth(1).toString())
    /**
     * The first day of the current month minus one day gives the previous month's last day,
     * whatever its length.
     */
    var toDate: String by mutableStateOf(today.withDayOfMonth(1).minusDays(1).toString())
}
