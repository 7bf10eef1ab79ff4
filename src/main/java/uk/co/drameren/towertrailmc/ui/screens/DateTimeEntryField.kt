/*
 * Shows a date field and a button that opens a 24-hour time picker dialog, and keeps both values
 * in one string of the form "date time" that is passed to onChange. The date is the text before
 * the first space and the time is the text after it. Changing either half rebuilds the string and
 * keeps the other half. A remembered flag controls whether the dialog is shown.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import java.time.LocalDate
import java.time.LocalTime
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimeEntryField(
    label: String,
    value: String,
    defaultDate: LocalDate,
    onChange: (String) -> Unit,
    tag: String,
) {
    var showTime by remember { mutableStateOf(false) }
    // An empty value, or one that starts with a space, falls back to defaultDate, so the date
    // field is never blank.
    val date = value.substringBefore(' ').ifBlank { defaultDate.toString() }
    // When the value has no space, the time is empty and the button shows "Not set".
    val time = value.substringAfter(' ', "")

    Column {
        DateEntryField(
            label = "$label date (optional)",
            value = date,
            onValueChange = { onChange("$it ${time.ifBlank { "08:00" }}") },
            testTag = "${tag}_date",
            false,
        )
        OutlinedButton(
            onClick = { showTime = true },
            modifier = Modifier.testTag("${tag}_picker"),
        ) {
            Text("◷ $label time: ${time.ifBlank { "Not set" }}")
        }
        if (value.isNotBlank()) {
            // An empty string resets the date shown to defaultDate and the time shown to "Not
            // set".
            TextButton(onClick = { onChange("") }) {
                Text("Clear $label date and time")
            }
        }
    }

    if (showTime) {
        // An empty or unparseable time opens the picker at 08:00, the same default the date field
        // uses.
        val selected = runCatching { LocalTime.parse(time) }.getOrDefault(LocalTime.of(8, 0))
        val state = rememberTimePickerState(selected.hour, selected.minute, is24Hour = true)
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    onChange("$date ${"%02d:%02d".format(Locale.ROOT, state.hour, state.minute)}")
                    showTime = false
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text("Cancel") } },
            title = { Text("$label time") },
            text = { TimePicker(state = state) },
        )
    }
}
