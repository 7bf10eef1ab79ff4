/*
 * Edits a vehicle's details and its opening odometer reading in one form, then hands the result to
 * onSave as a NewVehicleInput. Each field is text state in rememberSaveable, seeded from vehicle
 * and baselineReading. A dirty flag compares every field with those seeds and is reported through
 * onDirtyChange. save() parses the opening date and miles before it builds the input. A validation
 * error is kept in plain remember state and is shown in place of the caller's saveMessage, and the
 * save button is disabled while saving is true.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput

/**
 * New vehicle (vehicle null) or the details of an existing one with its opening reading. The
 * registration and opening odometer are checked by the repository's rules on save; only a miles
 * value that is not a whole number is refused here, with the rule's own message.
 */
@Composable
fun VehicleFormScreen(
    vehicle: Vehicle?,
    baselineReading: OdometerReading?,
    currentDate: LocalDate,
    saving: Boolean,
    saveMessage: String?,
    onSave: (NewVehicleInput) -> Unit,
    onDirtyChange: (Boolean) -> Unit,
) {
    // These are the seeds for the opening fields: a new vehicle starts on currentDate in ISO text
    // with empty miles. The dirty check reuses the same strings, so an untouched form compares
    // equal to them.
    val initialDate = (baselineReading?.accountingDate ?: currentDate).toString()
    val initialMiles = baselineReading?.odometerMiles?.toString().orEmpty()
    // The fields survive configuration changes and process recreation. They take their initial
    // values only once, so a later change to vehicle or baselineReading does not reset them.
    var registration by rememberSaveable { mutableStateOf(vehicle?.registration.orEmpty()) }
    var nickname by rememberSaveable { mutableStateOf(vehicle?.nickname.orEmpty()) }
    var make by rememberSaveable { mutableStateOf(vehicle?.make.orEmpty()) }
    var model by rememberSaveable { mutableStateOf(vehicle?.model.orEmpty()) }
    var fuelType by rememberSaveable { mutableStateOf(vehicle?.fuelType.orEmpty()) }
    var oilType by rememberSaveable { mutableStateOf(vehicle?.oilType.orEmpty()) }
    var bluetoothName by rememberSaveable { mutableStateOf(vehicle?.bluetoothName.orEmpty()) }
    // A new vehicle defaults to active. Its switch is not shown, so a new vehicle is always saved
    // with isActive true.
    var isActive by rememberSaveable { mutableStateOf(vehicle?.isActive ?: true) }
    var openingDate by rememberSaveable { mutableStateOf(initialDate) }
    var openingMiles by rememberSaveable { mutableStateOf(initialMiles) }
    // The validation message is not saveable, so it disappears when the screen is recreated, while
    // the typed fields remain.
    var error by remember { mutableStateOf<String?>(null) }

    // Missing vehicle fields are compared as empty strings, the same way they were seeded. So a
    // vehicle without a nickname is not dirty just because its field holds an empty string.
    val dirty = registration != vehicle?.registration.orEmpty() ||
        nickname != vehicle?.nickname.orEmpty() ||
        make != vehicle?.make.orEmpty() ||
        model != vehicle?.model.orEmpty() ||
        fuelType != vehicle?.fuelType.orEmpty() ||
        oilType != vehicle?.oilType.orEmpty() ||
        bluetoothName != vehicle?.bluetoothName.orEmpty() ||
        isActive != (vehicle?.isActive ?: true) ||
        openingDate != initialDate ||
        openingMiles != initialMiles
    // This runs on first composition and then only when dirty flips, so the parent is told about
    // each change between clean and dirty, not about every keystroke.
    LaunchedEffect(dirty) { onDirtyChange(dirty) }

    fun save() {
        // Any text that LocalDate.parse cannot read as an ISO date, an empty field included,
        // becomes null instead of throwing.
        val date = runCatching { LocalDate.parse(openingDate) }.getOrNull()
        val miles = MileageRules.parseWholeMiles(openingMiles, "Opening odometer")
        // The date is checked first, so when both fields are invalid only the date message shows.
        // Valid input sets error back to null before onSave runs.
        error = when {
            date == null -> "Choose the opening odometer date."
            // The message is taken from the failure that parseWholeMiles returns, so the wording
            // is the rule's own.
            miles.isFailure -> miles.exceptionOrNull()?.message
            else -> null
        }
        // Returning here means onSave never receives an unparsed date or miles value, and
        // getOrThrow below runs only after the failure case has returned.
        if (date == null || miles.isFailure) return
        // The text fields are passed on exactly as typed, blanks in the optional fields included;
        // nothing is trimmed or checked here beyond the date and the miles.
        onSave(
            NewVehicleInput(
                details = VehicleDetailsInput(
                    registration = registration,
                    nickname = nickname,
                    make = make,
                    model = model,
                    fuelType = fuelType,
                    oilType = oilType,
                    bluetoothName = bluetoothName,
                    isActive = isActive,
                ),
                openingAccountingDate = date,
                openingOdometerMiles = miles.getOrThrow(),
            )
        )
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding().testTag("vehicle_form"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                if (vehicle == null) "Add vehicle" else "Vehicle details",
                "Registration and opening odometer are required. Other details are optional reference information.",
            )
        }
        item { FormField("Registration", registration, { registration = it }, "vehicle_registration") }
        item { FormField("Nickname (optional)", nickname, { nickname = it }, "vehicle_nickname") }
        item { FormField("Make (optional)", make, { make = it }, "vehicle_make") }
        item { FormField("Model (optional)", model, { model = it }, "vehicle_model") }
        item { FormField("Fuel type (optional)", fuelType, { fuelType = it }, "vehicle_fuel_type") }
        item { FormField("Oil type (optional)", oilType, { oilType = it }, "vehicle_oil_type") }
        item { FormField("Bluetooth name (optional)", bluetoothName, { bluetoothName = it }, "vehicle_bluetooth_name") }
        item {
            // hasSavedData is always false on this form, whereas the timeline screen passes
            // whether a closing reading already exists on the typed date.
            DateEntryField(
                label = "Opening odometer date",
                value = openingDate,
                onValueChange = { openingDate = it },
                testTag = "vehicle_opening_date",
                hasSavedData = false,
            )
        }
        item { FormField("Opening odometer (miles)", openingMiles, { openingMiles = it }, "vehicle_opening_miles") }
        // Only an existing vehicle can be made inactive; its mileage history is kept.
        if (vehicle != null) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Active vehicle", modifier = Modifier.weight(1f))
                    Switch(
                        checked = isActive,
                        onCheckedChange = { isActive = it },
                        modifier = Modifier.testTag("vehicle_active"),
                    )
                }
            }
        }
        (error ?: saveMessage)?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("vehicle_form_error")) }
        }
        item {
            PrimaryActionButton(
                onClick = ::save,
                modifier = Modifier.fillMaxWidth().testTag("vehicle_save"),
                enabled = !saving,
            ) { Text(if (saving) "Saving…" else "Save vehicle") }
        }
    }
}
