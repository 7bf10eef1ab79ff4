/*
 * Builds the closing-reading form and turns its text into a ClosingReadingInput. The composable
 * seeds date, miles and note from baselineReading, or from currentDate and blanks when it is null,
 * and compares the edited text with those seeds to report a dirty flag through onDirtyChange. Save
 * runs closingReadingInput and either shows its failure message or passes the input to onSave. The
 * caller's saving flag and saveMessage then drive the buttons and the error line. Delete hands
 * only the reading id to onDelete.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle

/**
 * Enters a closing reading (baselineReading null) or edits the given one. A saved reading keeps
 * its date; the repository refuses a changed date. Opening readings are edited in Vehicle details.
 * Delete is offered for a saved closing reading when onDelete is given; the repository asks for
 * confirmation before it removes the reading and its report.
 */
@Composable
fun ClosingReadingFormScreen(
    vehicle: Vehicle,
    baselineReading: OdometerReading?,
    currentDate: LocalDate,
    saving: Boolean,
    saveMessage: String?,
    onSave: (ClosingReadingInput) -> Unit,
    onDirtyChange: (Boolean) -> Unit,
    onDelete: ((String) -> Unit)? = null,
) {
    // A baseline opening reading can be shown here but not saved: the header text changes and the
    // save button below is left out.
    val opening = baselineReading?.kind == ReadingKind.OPENING
    // The seeds are kept as plain strings so the dirty check can compare them with the edited
    // text. LocalDate.toString gives ISO yyyy-MM-dd text, the same form that LocalDate.parse reads
    // back in closingReadingInput.
    val initialDate = (baselineReading?.accountingDate ?: currentDate).toString()
    val initialMiles = baselineReading?.odometerMiles?.toString().orEmpty()
    val initialNote = baselineReading?.note.orEmpty()
    // rememberSaveable keeps the text across configuration changes. It has no inputs, so a new
    // baselineReading arriving while this call site stays composed does not reseed it.
    var date by rememberSaveable { mutableStateOf(initialDate) }
    var miles by rememberSaveable { mutableStateOf(initialMiles) }
    var note by rememberSaveable { mutableStateOf(initialNote) }
    // The local validation error uses plain remember, so it is lost on recreation. When it is set,
    // it is shown instead of saveMessage.
    var error by remember { mutableStateOf<String?>(null) }

    // Typing a field back to its seed makes the form clean again: miles "12345" edited to "123456"
    // and back to "12345" gives false.
    val dirty = date != initialDate || miles != initialMiles || note != initialNote
    // Keyed on dirty, the effect runs once on first composition with the initial value and then
    // only when the flag flips, not on every keystroke.
    LaunchedEffect(dirty) { onDirtyChange(dirty) }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding().testTag("closing_reading_form"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                vehicle.displayName,
                if (opening) "Opening readings are edited in Vehicle details." else "Closing odometer reading",
            )
        }
        item {
            // The date is editable only for a new reading. For a saved one the field is disabled,
            // so date stays at initialDate.
            DateEntryField(
                label = "Reading date",
                value = date,
                onValueChange = { date = it },
                testTag = "closing_reading_date",
                hasSavedData = baselineReading != null,
                enabled = baselineReading == null,
            )
        }
        item { FormField("Odometer (miles)", miles, { miles = it }, "closing_reading_miles") }
        item { FormField("Note (optional)", note, { note = it }, "closing_reading_note") }
        (error ?: saveMessage)?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("closing_reading_error")) }
        }
        if (!opening) {
            item {
                // A failed parse sets error and skips onSave. A success sets error to null, so a
                // message from an earlier tap clears before the save starts.
                PrimaryActionButton(
                    onClick = {
                        val input = closingReadingInput(vehicle.vehicleId, date, miles, note, baselineReading?.readingId)
                        error = input.exceptionOrNull()?.message
                        input.onSuccess(onSave)
                    },
                    modifier = Modifier.fillMaxWidth().testTag("closing_reading_save"),
                    enabled = !saving,
                ) { Text(if (saving) "Saving…" else "Save closing reading") }
            }
        }
        // Delete needs a handler and a saved CLOSING reading, so a new form or an opening reading
        // shows no delete button.
        if (onDelete != null && baselineReading != null && baselineReading.kind == ReadingKind.CLOSING) {
            item {
                OutlinedButton(
                    onClick = { onDelete(baselineReading.readingId) },
                    modifier = Modifier.fillMaxWidth().testTag("closing_reading_delete"),
                    enabled = !saving,
                ) { Text("Delete closing reading") }
            }
        }
    }
}

/** The form's text as a closing reading, or the message that refuses it (the rule's own for the miles). */
internal fun closingReadingInput(
    vehicleId: String,
    date: String,
    miles: String,
    note: String,
    readingId: String? = null,
): Result<ClosingReadingInput> {
    // Blank or malformed date text makes LocalDate.parse throw, and runCatching turns that into
    // null and the prompt failure.
    val accountingDate = runCatching { LocalDate.parse(date) }.getOrNull()
        ?: return Result.failure(IllegalArgumentException("Choose the reading date."))
    // The date is checked first, so a bad date with bad miles reports only the date. A failure
    // from MileageRules.parseWholeMiles passes through map unchanged, keeping its own message.
    return MileageRules.parseWholeMiles(miles).map { ClosingReadingInput(vehicleId, accountingDate, it, note, readingId) }
}
