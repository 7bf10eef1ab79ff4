/*
 * Renders the export screen, where the user picks an export product, a vehicle and a date range,
 * and turns that choice into an ExportRequest handed to the caller with a SAVE or SHARE delivery.
 * The controls write straight into the mutable ExportSelection, while progress, errors, messages,
 * confirmation text and any pending save arrive from the caller as ExportUiState. When that state
 * holds a pending save whose picker has not been launched, the screen reports the launch through
 * onSavePickerLaunched and then opens a system create-document picker, whose Uri result goes back
 * through onSaveDestination. A confirmation dialog and a vehicle chooser dialog are drawn over the
 * scrolling list.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.drameren.towertrailmc.domain.export.ExportDelivery
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import uk.co.drameren.towertrailmc.ui.export.ExportSelection
import uk.co.drameren.towertrailmc.ui.export.ExportUiState

/**
 * Holds no export logic of its own: the actual export runs in the caller after onRequest, and each
 * later step (confirm, cancel, choose a destination, clear a message) is reported back through its
 * own callback. The screen only redraws the ExportUiState it is given.
 */
@Composable
fun ExportScreen(
    mileageSnapshot: MileageSnapshot,
    exportState: ExportUiState,
    applicationVersion: String,
    onRequest: (ExportRequest, ExportDelivery) -> Unit,
    onConfirmProceed: () -> Unit,
    onCancelConfirmation: () -> Unit,
    onSaveDestination: (Uri?) -> Unit,
    onSavePickerLaunched: () -> Unit,
    onClearMessage: () -> Unit,
    selection: ExportSelection = remember { ExportSelection() }
) {
    // Saved with rememberSaveable, so an open vehicle chooser stays open across configuration
    // changes.
    var showVehicleChooser by rememberSaveable { mutableStateOf(false) }
    // Enum valueOf throws IllegalArgumentException if productName is not the exact name of an
    // ExportProduct constant.
    val product = ExportProduct.valueOf(selection.productName)
    // Sorting by registration fixes one order for the chooser dialog, the swap button and the
    // fallback default vehicle.
    val vehicles = mileageSnapshot.vehicles.sortedBy { it.registration }
    // Null when no vehicle id is selected or the selected id is not in the current snapshot.
    val selectedVehicle = vehicles.firstOrNull { it.vehicleId == selection.vehicleId }
    // True for every product except ACTIVITY_EVIDENCE, including SIMPLE_JOURNEY.
    val isMileageProduct = product != ExportProduct.ACTIVITY_EVIDENCE
    // CreateDocument takes its MIME type when it is built, so each file type needs its own
    // launcher. Both send the chosen Uri, or null if the user cancels, to onSaveDestination.
    val zipSaveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/zip"),
        onResult = onSaveDestination
    )
    val csvSaveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv"),
        onResult = onSaveDestination
    )

    // Re-runs when the vehicle list or the selected id changes. If the selection does not resolve
    // to a vehicle, it falls back to the first vehicle by registration, or to null when there are
    // no vehicles.
    LaunchedEffect(vehicles, selection.vehicleId) {
        if (selectedVehicle == null) selection.vehicleId = vehicles.firstOrNull()?.vehicleId
    }
    val pendingSave = exportState.pendingSave
    // Keyed on the pending file name and the launched flag, so the effect fires once for each new
    // pending save. Calling onSavePickerLaunched before launching lets the caller set the flag,
    // which stops a later recomposition from opening the picker again. Any MIME type other than
    // "text/csv" uses the zip launcher.
    LaunchedEffect(pendingSave?.fileName, exportState.savePickerLaunched) {
        if (pendingSave != null && !exportState.savePickerLaunched) {
            onSavePickerLaunched()
            if (pendingSave.mimeType == "text/csv") {
                csvSaveLauncher.launch(pendingSave.fileName)
            } else {
                zipSaveLauncher.launch(pendingSave.fileName)
            }
        }
    }

    // LocalDate.parse accepts ISO yyyy-MM-dd text. Empty or malformed input becomes null instead
    // of throwing.
    val fromDate = runCatching { LocalDate.parse(selection.fromDate) }.getOrNull()
    val toDate = runCatching { LocalDate.parse(selection.toDate) }.getOrNull()
    // The same day for start and end counts as valid. An end date earlier than the start, or
    // either date failing to parse, makes the range invalid.
    val validRange = fromDate != null && toDate != null && !toDate.isBefore(fromDate)

    // Does nothing when the range is invalid. Once validRange has passed, both dates are non-null,
    // so requireNotNull cannot throw here. ACTIVITY_EVIDENCE requests always carry a null
    // vehicleId.
    fun request(delivery: ExportDelivery) {
        if (validRange) {
            onRequest(ExportRequest(
                product = product,
                fromDate = requireNotNull(fromDate),
                toDate = requireNotNull(toDate),
                vehicleId = if (product == ExportProduct.ACTIVITY_EVIDENCE) null else selection.vehicleId,
                applicationVersion = applicationVersion
            ), delivery)
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("export_screen"),
        contentPadding = PaddingValues(pageMargin),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { ScreenHeader("Export", "Share or save an explicit selected-date evidence snapshot.") }
        // The selector appears only when a mileage product resolves to a vehicle. A mileage
        // product with no vehicle shows a prompt instead, and ACTIVITY_EVIDENCE shows neither.
        if (isMileageProduct && selectedVehicle != null) {
            item {
                // Swapping moves to the next vehicle in registration order and wraps around at the
                // end. The swap control is enabled only when there are at least two vehicles.
                VehicleSelectorHeader(
                    vehicle = selectedVehicle,
                    onVehicleClick = { showVehicleChooser = true },
                    onSwap = { selection.vehicleId = nextExportVehicleId(vehicles, selection.vehicleId) },
                    canSwap = vehicles.size > 1,
                    testTag = "export_vehicle_selector"
                )
            }
        } else if (isMileageProduct) {
            item { ScreenHeader("Create vehicle required", "Mileage exports depend on a confirmed vehicle and its odometer baseline.") }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each date field gets an equal half of the row through weight(1f). Both fields
                // are disabled while an export is running.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DateEntryField(
                        label = "Start date",
                        value = selection.fromDate,
                        onValueChange = { selection.fromDate = it },
                        testTag = "export_from_date",
                        false,
                        enabled = !exportState.isWorking
                    )
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DateEntryField(
                        label = "End date",
                        value = selection.toDate,
                        onValueChange = { selection.toDate = it },
                        testTag = "export_to_date",
                        false,
                        enabled = !exportState.isWorking
                    )
                }
            }
        }
        // Only STANDARD_MILEAGE and MILEAGE_AUDIT get cards here. Tapping a card stores the enum
        // name as productName, and the name also serves as the LazyColumn item key.
        listOf(
            ExportProduct.STANDARD_MILEAGE,
            ExportProduct.MILEAGE_AUDIT
        ).forEach { option ->
            item(key = option.name) {
                val text = option.description()
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !exportState.isWorking) { selection.productName = option.name }
                        .testTag("export_product_${option.name.lowercase()}"),
                    colors = CardDefaults.cardColors(
                        containerColor = if (option == product) MaterialTheme.colorScheme.primaryContainer
                        else MaterialTheme.colorScheme.surfaceContainerLow
                    )
                ) {
                    Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(text.title, fontWeight = FontWeight.SemiBold)
                        Text(text.detail)
                        if (option == product) Text("Selected", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
        item {
            Card(
                modifier = Modifier.fillMaxWidth().testTag("export_sensitive_warning"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) {
                // The warning text switches on the active product: ACTIVITY_EVIDENCE warns about
                // activity and GPS data, and every other product warns about mileage and journey
                // data.
                Text(
                    text = if (product == ExportProduct.ACTIVITY_EVIDENCE) {
                        "Sensitive data warning: this export contains Activity history, location names and recorded GPS coordinates. It does not contain complete protected location datasets."
                    } else {
                        "Sensitive data warning: this export contains vehicle mileage, journey descriptions and location information. It does not contain complete protected location datasets."
                    },
                    modifier = Modifier.padding(cardPadding),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            }
        }
        // Shown whenever the dates do not parse or the end date comes before the start date.
        if (!validRange) item { Text("Enter valid dates with end date on or after start date.", color = MaterialTheme.colorScheme.error) }
        // Tapping either the error card or the message card calls onClearMessage. Both cards can
        // be visible at the same time.
        exportState.error?.let { error ->
            item { Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClearMessage)) { Text(error, modifier = Modifier.padding(cardPadding), color = MaterialTheme.colorScheme.error) } }
        }
        exportState.message?.let { message ->
            item { Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClearMessage)) { Text(message, modifier = Modifier.padding(cardPadding)) } }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // For example, ACTIVITY_EVIDENCE with an empty vehicle list is still enabled, but
                // a mileage product with no resolved vehicle is disabled. Save and Share share
                // this one flag.
                val enabled = validRange && !exportState.isWorking && (product == ExportProduct.ACTIVITY_EVIDENCE || selectedVehicle != null)
                PrimaryActionButton(
                    onClick = { request(ExportDelivery.SAVE) },
                    modifier = Modifier.weight(1f).testTag("export_save"),
                    enabled = enabled
                ) { Text(if (exportState.isWorking) "Preparing…" else "Save") }
                OutlinedButton(
                    onClick = { request(ExportDelivery.SHARE) },
                    modifier = Modifier.weight(1f).testTag("export_share"),
                    enabled = enabled
                ) { Text("Share") }
            }
        }
    }

    // Shown whenever the caller supplies confirmationMessage. Dismissing the dialog and pressing
    // Cancel both call onCancelConfirmation, and only "Create export" calls onConfirmProceed.
    exportState.confirmationMessage?.let { warning ->
        AlertDialog(
            onDismissRequest = onCancelConfirmation,
            title = { Text("Continue with export?") },
            text = { Text(warning) },
            confirmButton = {
                TextButton(onClick = onConfirmProceed, modifier = Modifier.testTag("export_proceed_warning")) { Text("Create export") }
            },
            dismissButton = { TextButton(onClick = onCancelConfirmation) { Text("Cancel") } }
        )
    }

    // Lists every vehicle in registration order, including inactive ones. Picking a vehicle sets
    // the selection and closes the dialog, and the vehicle buttons are disabled while an export is
    // running.
    if (showVehicleChooser) {
        AlertDialog(
            onDismissRequest = { showVehicleChooser = false },
            title = { Text("Choose export vehicle") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    vehicles.forEach { vehicle ->
                        TextButton(
                            onClick = {
                                selection.vehicleId = vehicle.vehicleId
                                showVehicleChooser = false
                            },
                            modifier = Modifier.fillMaxWidth().testTag("export_vehicle_${vehicle.vehicleId}"),
                            enabled = !exportState.isWorking
                        ) {
                            Text(buildString {
                                append(vehicle.displayName)
                                append(" · ")
                                append(vehicle.registration)
                                // Inactive vehicles can still be chosen; they are only labelled as
                                // inactive.
                                if (!vehicle.isActive) append(" · Inactive")
                            })
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showVehicleChooser = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Returns the id after currentId, wrapping to the start of the list. If currentId is not found,
 * indexOfFirst returns -1, so (-1 + 1).mod(n) selects the first vehicle. With three vehicles and
 * the current one at index 2, 3.mod(3) gives 0.
 */
private fun nextExportVehicleId(vehicles: List<Vehicle>, currentId: String?): String? {
    if (vehicles.isEmpty()) return null
    val currentIndex = vehicles.indexOfFirst { it.vehicleId == currentId }
    return vehicles[(currentIndex + 1).mod(vehicles.size)].vehicleId
}

/**
 * The when covers all four products without an else branch. The titles do not repeat the enum
 * names: for example, STANDARD_MILEAGE is shown as "Monthly Report" and MILEAGE_AUDIT as "Full app
 * data export".
 */
private fun ExportProduct.description(): ProductDescription = when (this) {
    ExportProduct.SIMPLE_JOURNEY -> ProductDescription(
        "Simple Journey CSV",
        "One uncomplicated CSV containing only Included journeys and the requested mileage/location columns."
    )
    ExportProduct.ACTIVITY_EVIDENCE -> ProductDescription(
        "Activity Evidence Export",
        "Vehicle-neutral raw Activity, GPS, Travel/Stop and Smart Journey evidence."
    )
    ExportProduct.STANDARD_MILEAGE -> ProductDescription(
        "Monthly Report",
        "Odometer-authoritative reports with Included copied and Manual Journeys only."
    )
    ExportProduct.MILEAGE_AUDIT -> ProductDescription(
        "Full app data export",
        "Selected-vehicle Mileage audit plus Activity tracker — whole app evidence and export help."
    )
}
