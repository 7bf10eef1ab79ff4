/*
 * Shows a vehicle header, a form for a closing odometer reading, a button that opens the reports,
 * and the vehicle's readings with the newest first. The form's date, miles, note and error are
 * state keyed on captureResetToken and the number of readings, so a change to either replaces them
 * with fresh defaults. Whether the form differs from those defaults is reported through
 * onDirtyChange. Pressing save builds the input with closingReadingInput and calls onSaveReading
 * only when that succeeds.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

/**
 * Mileage entry for one vehicle: the closing reading form, then the vehicle's readings. Each saved
 * closing reading makes the report from the reading before it. The form starts again on every
 * top-level navigation (captureResetToken) and once a reading has been added or removed.
 */
@Composable
fun VehicleTimelineScreen(
    vehicle: Vehicle,
    readings: List<OdometerReading>,
    previousCompletedDate: LocalDate,
    saving: Boolean,
    saveMessage: String?,
    onSaveReading: (ClosingReadingInput) -> Unit,
    onEditVehicle: () -> Unit,
    onOpenReports: () -> Unit,
    multipleVehicles: Boolean,
    trackingAction: @Composable () -> Unit,
    onDirtyChange: (Boolean) -> Unit,
    captureResetToken: Int,
    onSwapVehicle: (() -> Unit)? = null,
) {
    // This default fills the date field and is also the baseline for the dirty check.
    val defaultDate = previousCompletedDate.toString()
    // Because the state is keyed on readings.size, a saved reading that changes the count resets
    // the form. A save that fails, or one that leaves the count unchanged, keeps the typed values
    // in place.
    var date by rememberSaveable(captureResetToken, readings.size) { mutableStateOf(defaultDate) }
    var miles by rememberSaveable(captureResetToken, readings.size) { mutableStateOf("") }
    var note by rememberSaveable(captureResetToken, readings.size) { mutableStateOf("") }
    // The validation message uses the same keys as the fields, so it is cleared at the same moment
    // they are.
    var error by remember(captureResetToken, readings.size) { mutableStateOf<String?>(null) }
    // The date counts as dirty only when it differs from the default string. Miles and note count
    // as dirty as soon as they hold any text, even spaces.
    val dirty = date != defaultDate || miles.isNotEmpty() || note.isNotEmpty()
    LaunchedEffect(dirty) { onDirtyChange(dirty) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding().testTag("vehicle_timeline"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Tapping the vehicle here calls onEditVehicle, whereas on the reports screen it swaps
            // vehicles. trackingAction is passed through as the header's trailing content.
            VehicleSelectorHeader(
                vehicle = vehicle,
                onVehicleClick = onEditVehicle,
                onSwap = { onSwapVehicle?.invoke() },
                canSwap = multipleVehicles && onSwapVehicle != null,
                trailing = trackingAction,
                testTag = "timeline_vehicle_selector",
            )
        }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Closing odometer reading", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    DateEntryField(
                        label = "Reading date",
                        value = date,
                        onValueChange = { date = it },
                        testTag = "timeline_reading_date",
                        hasSavedData = readings.any { it.kind == ReadingKind.CLOSING && it.accountingDate.toString() == date },
                    )
                    FormField("Odometer (miles)", miles, { miles = it }, "timeline_reading_miles")
                    FormField("Note (optional)", note, { note = it }, "timeline_reading_note")
                    (error ?: saveMessage)?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("timeline_reading_error")) }
                    PrimaryActionButton(
                        onClick = {
                            val input = closingReadingInput(vehicle.vehicleId, date, miles, note)
                            error = input.exceptionOrNull()?.message
                            input.onSuccess(onSaveReading)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("timeline_save_reading"),
                        enabled = !saving,
                    ) { Text(if (saving) "Saving…" else "Save closing reading") }
                }
            }
        }
        item {
            OutlinedButton(
                onClick = onOpenReports,
                modifier = Modifier.fillMaxWidth().testTag("timeline_open_reports"),
            ) { Text("Mileage reports") }
        }
        item { Text("Odometer readings", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
        // The readings are sorted again on each composition, newest accounting date first, and
        // keyed by readingId so each row keeps its identity when the list changes.
        items(readings.sortedByDescending { it.accountingDate }, key = { it.readingId }) { reading ->
            OdometerReadingRow(reading)
        }
    }
}
