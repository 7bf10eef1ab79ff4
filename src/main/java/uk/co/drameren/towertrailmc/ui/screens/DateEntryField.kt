/*
 * Shows a Compose date field that keeps its value as an ISO date string and shows it in a readable
 * form on an outlined button. Tapping the button sets the local showPicker flag, which brings up a
 * Material 3 date picker dialog. Confirming passes the chosen date back through onValueChange, and
 * both confirming and dismissing clear the flag. The two extension functions convert between the
 * ISO string and the UTC-midnight epoch milliseconds that the picker works with.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Formats the day without a leading zero, then a UK abbreviated month and a four-digit year.
 */
private val displayDate = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK)

@Composable
fun DateEntryField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    testTag: String,
    hasSavedData: Boolean,
    enabled: Boolean = true,
) {
    var showPicker by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        OutlinedButton(
            onClick = { showPicker = true },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(testTag),
            enabled = enabled,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(label, style = MaterialTheme.typography.labelMedium)
                // If value is not a valid ISO date, for example when it is empty, the raw text is
                // shown unchanged.
                Text(runCatching { LocalDate.parse(value).format(displayDate) }.getOrDefault(value), style = MaterialTheme.typography.bodyLarge)
                Text(
                    if (hasSavedData) "Date already saved" else "Tap to select date",
                    modifier = if (hasSavedData) Modifier.testTag("${testTag}_saved") else Modifier,
                    color = if (hasSavedData) attentionAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    if (showPicker) {
        // The state is remembered only while the dialog is shown, so each opening reads the
        // current value again. An unparsable value gives null, and the picker opens with nothing
        // selected.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = value.toUtcPickerMillis())
        DatePickerDialog(
            onDismissRequest = { showPicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { onValueChange(it.toIsoPickerDate()) }
                    showPicker = false
                }) { Text("OK") }
            },
            dismissButton = {
                TextButton(onClick = { showPicker = false }) { Text("Cancel") }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Surrounding whitespace is trimmed first. Any parse failure gives null instead of throwing.
 */
fun String.toUtcPickerMillis(): Long? = runCatching {
    LocalDate.parse(trim()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}.getOrNull()

/**
 * Reads the milliseconds in UTC, matching how toUtcPickerMillis builds them, so a round trip keeps
 * the same calendar day. LocalDate.toString gives the ISO form.
 */
fun Long.toIsoPickerDate(): String = Instant.ofEpochMilli(this)
    .atZone(ZoneOffset.UTC)
    .toLocalDate()
    .toString()
