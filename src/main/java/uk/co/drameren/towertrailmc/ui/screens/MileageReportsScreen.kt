/*
 * Shows one vehicle's mileage reports as a scrolling list. The list holds a vehicle header, a
 * button to enter a closing reading, then a toggle row for each month followed by that month's
 * report cards. Reports are sorted by accounting date and grouped by year and month. Readings are
 * looked up by id to work out each card's miles. The collapsed months are kept in saveable state
 * so they survive recreation, and tapping a card passes its report id to onOpenReport.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

/**
 * One vehicle's reports grouped by month, newest first; every month starts expanded. Miles are the
 * difference between the report's two readings.
 */
@Composable
fun MileageReportsScreen(
    vehicle: Vehicle,
    readings: List<OdometerReading>,
    reports: List<MileageReport>,
    onOpenReport: (String) -> Unit,
    onStartReport: () -> Unit,
    multipleVehicles: Boolean,
    onSwapVehicle: (() -> Unit)? = null,
) {
    // Indexes the readings by id once per composition so each card finds its two readings without
    // scanning the list; if two readings share an id, the last one in the list wins.
    val readingsById = readings.associateBy { it.readingId }
    // Sorting before groupBy matters: groupBy keeps first-seen order, so months come out newest
    // first and the reports inside each month stay newest first.
    val months = reports.sortedByDescending { it.accountingDate }.groupBy { YearMonth.from(it.accountingDate) }
    // Holds the keys of collapsed months rather than expanded ones, so a month that has never been
    // toggled shows its reports; the keys are plain strings, which rememberSaveable can save
    // without a custom saver.
    var collapsedMonthKeys by rememberSaveable { mutableStateOf(emptyList<String>()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("mileage_reports"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Both the vehicle tap and the swap action call onSwapVehicle, and neither does
            // anything when it is null; swapping is enabled only when there are several vehicles
            // and a callback is given.
            VehicleSelectorHeader(
                vehicle = vehicle,
                onVehicleClick = { onSwapVehicle?.invoke() },
                onSwap = { onSwapVehicle?.invoke() },
                canSwap = multipleVehicles && onSwapVehicle != null,
                testTag = "reports_vehicle_selector",
            )
        }
        item {
            PrimaryActionButton(
                onClick = onStartReport,
                modifier = Modifier.fillMaxWidth().testTag("reports_start"),
            ) { Text("Enter closing reading") }
        }
        // The hint appears only when there are no reports at all; a month can never be empty,
        // because months come from groupBy over the reports.
        if (months.isEmpty()) {
            item { Text("No mileage reports yet. Each closing reading makes a report.") }
        }
        for ((month, monthReports) in months) {
            val monthKey = month.toString()
            val collapsed = monthKey in collapsedMonthKeys
            // The month key is the YearMonth text (year and month joined by a hyphen), and the
            // prefix keeps these row keys apart from the report ids used as keys for the cards.
            // The click handler reads the collapsed value of this composition and either removes
            // the key or adds it.
            item(key = "reports_month_$monthKey") {
                MonthToggle(
                    month = month,
                    count = monthReports.size,
                    collapsed = collapsed,
                    testTagPrefix = "reports",
                    onClick = {
                        collapsedMonthKeys = if (collapsed) collapsedMonthKeys - monthKey else collapsedMonthKeys + monthKey
                    },
                )
            }
            if (!collapsed) {
                // A collapsed month adds no card items. Report ids are used as keys, so they must
                // be unique across the whole list, because LazyColumn does not accept duplicate
                // keys.
                items(monthReports, key = { it.mileageReportId }) { report ->
                    val previous = readingsById[report.previousReadingId]
                    val closing = readingsById[report.closingReadingId]
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("report_${report.mileageReportId}")
                            .clickable { onOpenReport(report.mileageReportId) },
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                    ) {
                        Row(modifier = Modifier.padding(cardPadding), verticalAlignment = Alignment.CenterVertically) {
                            Text(report.accountingDate.toString(), modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                            // Miles are the closing odometer minus the previous one. For example,
                            // 12450 minus 12300 shows "150 miles". If either id has no entry in
                            // readingsById, the card shows "Readings unavailable" instead.
                            Text(
                                if (previous != null && closing != null) "${closing.odometerMiles - previous.odometerMiles} miles"
                                else "Readings unavailable"
                            )
                        }
                    }
                }
            }
        }
    }
}
