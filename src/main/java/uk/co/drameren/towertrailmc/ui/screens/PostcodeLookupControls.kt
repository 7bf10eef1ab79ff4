/*
 * Renders a collapsible panel that asks a shared view model to look up a postcode's coordinates or
 * the postcode nearest some coordinates, then shows the result in a confirmation dialog. Each
 * panel tags its requests with a saved random form id, so results meant for another form sharing
 * the view model are ignored. The inputs at request time are saved as one string, and Apply stays
 * disabled once the form no longer matches them.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.UUID
import uk.co.drameren.towertrailmc.data.location.PostcodeSuggestion
import uk.co.drameren.towertrailmc.ui.provisioning.PostcodeLookupState
import uk.co.drameren.towertrailmc.ui.provisioning.PostcodeLookupViewModel

@Composable
fun PostcodeLookupControls(
    postcode: String,
    latitude: String,
    longitude: String,
    onApply: (PostcodeSuggestion, Boolean) -> Unit,
) {
    // Identifies this form so lookups started elsewhere are not shown here.
    val formId = rememberSaveable { UUID.randomUUID().toString() }
    val owner = LocalLifecycleOwner.current as ViewModelStoreOwner
    // The view model comes from the current lifecycle owner's store, so every panel under that
    // owner shares one instance and one state stream.
    val viewModel = remember(owner) { ViewModelProvider(owner).get(PostcodeLookupViewModel::class.java) }
    val raw by viewModel.state.collectAsStateWithLifecycle()
    // A state tagged with another form's id is replaced with a freshly constructed one, so this
    // panel shows no other form's loading flag, error or suggestion.
    val state = if (raw.formId == formId) raw else PostcodeLookupState()
    var coordinateLookup by rememberSaveable { mutableStateOf(false) }
    var requestedInputs by rememberSaveable { mutableStateOf("") }
    var showControls by rememberSaveable { mutableStateOf(false) }
    // Snapshot of the form inputs, compared against the one taken when the lookup started.
    val currentInputs = "$postcode|$latitude|$longitude"
    Column(horizontalAlignment = Alignment.Start) {
        TextButton(onClick = { showControls = !showControls }) {
            Text(if (showControls) "Hide postcode lookup" else "Postcode lookup (optional)")
        }
        if (showControls) {
        Text(
            "Optional free Great Britain lookup. Only the postcode or coordinates you choose are sent to Postcodes.io; no journey, vehicle or location name is sent. Manual entry works offline.",
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            enabled = !state.loading,
            onClick = {
                coordinateLookup = true
                requestedInputs = currentInputs
                viewModel.lookup(formId, postcode, null, null)
            },
        ) { Text("Look up postcode") }
        TextButton(
            enabled = !state.loading,
            onClick = {
                coordinateLookup = false
                requestedInputs = currentInputs
                viewModel.lookup(formId, null, latitude.toDoubleOrNull(), longitude.toDoubleOrNull())
            },
        ) { Text("Look up from coordinates") }
        if (state.loading) Text("Looking up\u2026 Your entries will not change until you confirm.")
        state.error?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        Text(
            "Postcodes.io / OS OpenData. Contains Ordnance Survey data \u00a9 Crown copyright and database right 2025. Contains Royal Mail data \u00a9 Royal Mail copyright and database right 2025. Contains National Statistics data \u00a9 Crown copyright and database right 2025. Contains NRS data \u00a9 Crown copyright and database right 2025.",
            style = MaterialTheme.typography.bodySmall,
        )
        }
    }
    // The dialog stays open while the state holds a suggestion; Apply, Cancel and outside
    // dismissal all call dismiss on the view model.
    state.suggestion?.let { suggestion ->
        AlertDialog(
            onDismissRequest = viewModel::dismiss,
            confirmButton = {
                TextButton(
                    enabled = requestedInputs == currentInputs,
                    onClick = { onApply(suggestion, coordinateLookup); viewModel.dismiss() },
                ) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = viewModel::dismiss) { Text("Cancel") } },
            title = { Text("Postcode suggestion") },
            text = {
                Column {
                    Text("${suggestion.postcode}\n${suggestion.latitude}, ${suggestion.longitude}")
                    // The distance is shown only when the suggestion has one, truncated toward
                    // zero by toInt, so 12.9 displays as 12.
                    suggestion.distanceMetres?.let { Text("Nearest postcode: ${it.toInt()} metres from the supplied coordinates.") }
                    Text(
                        "Postcode coordinates are approximate, not captured GPS. " +
                            if (coordinateLookup) "Apply to reference coordinates only." else "Apply the postcode only; coordinates stay unchanged.",
                    )
                    // This repeats the same snapshot check as the disabled Apply button, telling
                    // the user why it cannot be pressed.
                    if (requestedInputs != currentInputs) {
                        Text("The form changed after this lookup. Close and look up again.")
                    }
                }
            },
        )
    }
}
