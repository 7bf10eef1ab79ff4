/*
 * Lays out the mileage entry points: an empty state that routes to vehicle setup or to readings, a
 * readings list grouped under each vehicle, and a vehicle list. All three only render the lists
 * and flags they are given, keep no state of their own, and report taps through id callbacks.
 * OdometerReadingRow draws one reading for the readings list and becomes clickable only when it is
 * given a handler.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

/** Mileage route with no vehicle open: add a vehicle, or go to the odometer readings. */
@Composable
fun MileageEntryEmptyStateScreen(
    hasVehicles: Boolean,
    onEnterDetails: () -> Unit,
    onOpenReadings: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(pageMargin).testTag("mileage_empty_state"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenHeader(
            "Mileage",
            if (hasVehicles) "Choose a vehicle's readings to enter its closing odometer."
            else "Add your vehicle and its opening odometer to start recording mileage.",
        )
        // With vehicles, readings is the primary action and adding a vehicle the secondary one.
        // With none, the single button enters vehicle details. Both branches use the tag
        // mileage_enter_details for the add action.
        if (hasVehicles) {
            PrimaryActionButton(
                onClick = onOpenReadings,
                modifier = Modifier.fillMaxWidth().testTag("mileage_open_readings"),
            ) { Text("Odometer readings") }
            OutlinedButton(
                onClick = onEnterDetails,
                modifier = Modifier.fillMaxWidth().testTag("mileage_enter_details"),
            ) { Text("Add vehicle") }
        } else {
            PrimaryActionButton(
                onClick = onEnterDetails,
                modifier = Modifier.fillMaxWidth().testTag("mileage_enter_details"),
            ) { Text("Enter vehicle details") }
        }
    }
}

/** Every vehicle with its readings, newest first. A vehicle opens its timeline, a reading its form. */
@Composable
fun OdometerReadingsScreen(
    vehicles: List<Vehicle>,
    readings: List<OdometerReading>,
    onSelectVehicle: (String) -> Unit,
    onSelectReading: (String, String) -> Unit,
) {
    // Grouping once makes each vehicle's lookup a map access. A reading whose vehicleId matches no
    // listed vehicle is never shown.
    val readingsByVehicle = readings.groupBy { it.vehicleId }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("odometer_readings"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // With no vehicles, no readings are listed either, because readings render only under
        // their vehicle.
        if (vehicles.isEmpty()) item { Text("No vehicles yet.") }
        // Vehicles sort by registration in plain string order, so upper and lower case affect the
        // order.
        vehicles.sortedBy { it.registration }.forEach { vehicle ->
            item(key = "vehicle_${vehicle.vehicleId}") {
                OutlinedButton(
                    onClick = { onSelectVehicle(vehicle.vehicleId) },
                    modifier = Modifier.fillMaxWidth().testTag("readings_vehicle_${vehicle.vehicleId}"),
                ) { Text("${vehicle.displayName} · ${vehicle.registration}") }
            }
            // orEmpty leaves a vehicle with no readings as just its button. Newest accountingDate
            // comes first, and readings on the same date keep their input order because the sort
            // is stable.
            val vehicleReadings = readingsByVehicle[vehicle.vehicleId].orEmpty().sortedByDescending { it.accountingDate }
            // Reading keys are bare readingIds while vehicle keys carry a "vehicle_" prefix, so
            // the two kinds stay apart. LazyColumn throws if the same readingId appears twice.
            items(vehicleReadings, key = { it.readingId }) { reading ->
                OdometerReadingRow(reading) { onSelectReading(vehicle.vehicleId, reading.readingId) }
            }
        }
    }
}

/** Active and inactive vehicles; tapping one opens its details. */
@Composable
fun VehicleDetailsListScreen(
    vehicles: List<Vehicle>,
    onAddVehicle: () -> Unit,
    onOpenVehicle: (String) -> Unit,
) {
    // Unlike the readings list, this one has no empty message, so with no vehicles only the add
    // button shows.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("vehicle_list"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            PrimaryActionButton(
                onClick = onAddVehicle,
                modifier = Modifier.fillMaxWidth().testTag("vehicle_add"),
            ) { Text("Add vehicle") }
        }
        // Active vehicles first, each group by registration.
        items(vehicles.sortedWith(compareBy({ !it.isActive }, { it.registration })), key = { it.vehicleId }) { vehicle ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("vehicle_${vehicle.vehicleId}")
                    .clickable { onOpenVehicle(vehicle.vehicleId) },
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
            ) {
                Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(vehicle.displayName, fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops a missing make or model: a registration and model with a
                    // null make give "REG · Model".
                    Text(
                        listOfNotNull(vehicle.registration, vehicle.make, vehicle.model).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(if (vehicle.isActive) "Active" else "Inactive")
                }
            }
        }
    }
}

/** One odometer reading: date, miles and kind; clickable when onClick is given. */
@Composable
internal fun OdometerReadingRow(reading: OdometerReading, onClick: (() -> Unit)? = null) {
    // then adds clickable only when onClick is given, so a row without a handler ignores taps and
    // shows no ripple.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("reading_${reading.readingId}")
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Row(modifier = Modifier.padding(cardPadding), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(reading.accountingDate.toString(), fontWeight = FontWeight.SemiBold)
                reading.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // Any kind other than OPENING is labelled Closing.
            Text("${reading.odometerMiles} mi · ${if (reading.kind == ReadingKind.OPENING) "Opening" else "Closing"}")
        }
    }
}
