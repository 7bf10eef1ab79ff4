/*
 * Shows a dialog for editing the name and saved-location details of one endpoint (start or end) of
 * a copied journey. The dialog keeps a working copy of EndpointDetails and hands it to
 * EndpointInput, which offers saved-location suggestions and writes choices back through onChange.
 * Saving passes a request to the caller and waits for its callback, which reports a failure
 * message or null. Closing with unsaved changes opens a second discard dialog. A map button in the
 * title and a note in the body both depend on capturedEndpointMapUrl, so both follow whether GPS
 * was captured for that endpoint.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.data.mileage.toEndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.ui.mileage.EndpointSaveRequest
import uk.co.drameren.towertrailmc.ui.mileage.customReportLocation
import uk.co.drameren.towertrailmc.ui.mileage.matchingLocationSuggestions

// Saves each field positionally as a string; blank entries restore as null.
internal val EndpointDetailsSaver = listSaver<EndpointDetails, String>(
    save = {
        listOf(
            it.name.orEmpty(),
            it.postcode.orEmpty(),
            it.latitude?.toString().orEmpty(),
            it.longitude?.toString().orEmpty(),
            it.locationType.orEmpty(),
            it.role.orEmpty(),
            it.gateRadiusMeters?.toString().orEmpty(),
            it.externalId.orEmpty(),
            it.stableKey.orEmpty(),
            it.ownership.orEmpty(),
            it.sourceVersion.orEmpty(),
            it.sourceHash.orEmpty(),
            it.sourceFlag.orEmpty()
        )
    },
    restore = {
        EndpointDetails(
            name = it[0].ifBlank { null },
            postcode = it[1].ifBlank { null },
            latitude = it[2].toDoubleOrNull(),
            longitude = it[3].toDoubleOrNull(),
            locationType = it[4].ifBlank { null },
            role = it[5].ifBlank { null },
            gateRadiusMeters = it[6].toIntOrNull(),
            externalId = it[7].ifBlank { null },
            stableKey = it[8].ifBlank { null },
            ownership = it[9].ifBlank { null },
            sourceVersion = it[10].ifBlank { null },
            sourceHash = it[11].ifBlank { null },
            sourceFlag = it[12].ifBlank { null }
        )
    }
)

/**
 * Name field with a dropdown of saved-location suggestions. Picking one replaces details with
 * the saved location's full details (toEndpointDetails), clears focus, hides the keyboard and closes the list.
 */
@Composable
internal fun EndpointInput(
    label: String,
    details: EndpointDetails,
    onChange: (EndpointDetails) -> Unit,
    rows: List<LocationReference>,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    tag: String,
    capturedLatitude: Double? = null,
    capturedLongitude: Double? = null
) {
    // Plain remember, not rememberSaveable, so the list starts closed again after a configuration
    // change. It opens on focus or typing and closes only when a suggestion is picked.
    var suggestionsOpen by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = details.name.orEmpty(),
            onValueChange = { value ->
                onChange(customReportLocation(value))
                suggestionsOpen = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag)
                .onFocusChanged { if (it.isFocused) suggestionsOpen = true },
            label = { Text("$label (optional)") },
            singleLine = true
        )
        // The note appears whenever the current details carry a stable key, however that key got
        // there.
        if (details.stableKey != null) {
            Text("Saved location selected", style = MaterialTheme.typography.bodySmall)
        }
        if (suggestionsOpen) {
            // Keyed on the rows, the typed name and the captured coordinates, so the matching is
            // redone only when one of these changes, not on every recomposition.
            val matches = remember(rows, details.name, capturedLatitude, capturedLongitude) {
                matchingLocationSuggestions(rows, details.name.orEmpty(), capturedLatitude, capturedLongitude)
            }
            // While loading, only this text and the hint below show. The list itself waits until
            // loading ends without an error.
            if (loading) Text("Loading saved locations…", style = MaterialTheme.typography.bodySmall)
            // A load error replaces the list and offers Retry, which calls onRetry. In
            // JourneyEndpointEditor that is onLoad.
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("Retry") }
            }
            // All three conditions must hold. An empty match list shows nothing here, but the hint
            // below still appears.
            if (!loading && error == null && matches.isNotEmpty()) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 180.dp)
                        .testTag("${tag}_suggestions")
                ) {
                    // Keys must be distinct within the list; the stable key is unique per saved
                    // location.
                    items(matches, key = { it.stableKey }) { match ->
                        TextButton(
                            onClick = {
                                onChange(match.toEndpointDetails())
                                focusManager.clearFocus()
                                keyboardController?.hide()
                                suggestionsOpen = false
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("${tag}_suggestion_${matches.indexOf(match)}"),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)
                        ) {
                            // Each row shows the site name above the postcode, or above the
                            // fallback label when the postcode is blank.
                            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(match.siteName, style = MaterialTheme.typography.bodyMedium)
                                // A blank postcode shows the fallback label instead.
                                Text(
                                    match.postcode.ifBlank { "deployment location" },
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
            // Shown whenever the suggestions are open, including when there are no matches, so the
            // user knows a free-typed name is acceptable.
            Text(
                "Select a suggestion or keep your own name for this journey.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Hosts the endpoint edit dialog for one end of the journey, chosen by start. onSave receives the
 * request together with a callback that the caller must invoke with null on success or with an
 * error message on failure. Until that callback runs, the dialog stays in its saving state.
 */
@Composable
fun JourneyEndpointEditor(
    journey: CopiedJourney,
    start: Boolean,
    rows: List<LocationReference>,
    loading: Boolean,
    loadError: String?,
    onLoad: () -> Unit,
    onSave: (EndpointSaveRequest, (String?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    onOpenCapturedGpsMap: ((String) -> Unit)? = null
) {
    // The stored annotation wins. Otherwise a details object holding only the journey's location
    // name is used. This value is both the starting edit state and the baseline for the
    // unsaved-changes check.
    val original = if (start) {
        journey.startAnnotation ?: EndpointDetails(name = journey.startLocationName)
    } else {
        journey.endAnnotation ?: EndpointDetails(name = journey.finalLocationName)
    }
    // These coordinates only feed the suggestion matching in EndpointInput.
    val capturedLatitude = if (start) journey.startGpsLatitude else journey.endGpsLatitude
    val capturedLongitude = if (start) journey.startGpsLongitude else journey.endGpsLongitude
    // The saver lets the edits survive configuration changes and saved-state restoration. original
    // is used only the first time.
    var details by rememberSaveable(stateSaver = EndpointDetailsSaver) { mutableStateOf(original) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so onLoad runs once when the dialog enters composition and not on
    // recomposition. Later loads come only from Retry.
    LaunchedEffect(Unit) { onLoad() }

    // Shared by outside taps, the back gesture and Cancel.
    val close = {
        if (!saving) {
            // Does nothing while a save is in flight. Otherwise unchanged details close at once,
            // and any difference from original (compared with equals) asks for confirmation first.
            if (details != original) confirmDiscard = true else onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = close,
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (start) "Edit journey start" else "Edit journey destination",
                    modifier = Modifier.weight(1f)
                )
                // Renders nothing when GPS is missing or no map handler was passed, and the title
                // text then fills the row.
                CapturedEndpointGpsButton(
                    journey = journey,
                    start = start,
                    testTag = "report_endpoint_gps",
                    onOpenCapturedGpsMap = onOpenCapturedGpsMap
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                EndpointInput(
                    label = if (start) "Start destination" else "End destination",
                    details = details,
                    onChange = { details = it },
                    rows = rows,
                    loading = loading,
                    error = loadError,
                    onRetry = onLoad,
                    tag = "report_endpoint",
                    capturedLatitude = capturedLatitude,
                    capturedLongitude = capturedLongitude
                )
                Text("This name applies to this report only. Original times, GPS and classification are preserved.", style = MaterialTheme.typography.bodySmall)
                // Shown when either captured coordinate is missing. This is the same condition
                // that hides the map button. A null map handler hides the button but does not show
                // this note.
                if (capturedEndpointMapUrl(journey, start) == null) {
                    Text("No captured GPS is available for this endpoint.", style = MaterialTheme.typography.bodySmall)
                }
                // Holds the last save failure. It stays visible until the next save callback.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    saving = true
                    onSave(EndpointSaveRequest(journey.copiedJourneyId, start, details)) { failure ->
                        saving = false
                        // The failure message is stored even when it is null, so a successful
                        // callback clears any earlier error before closing. For example, failure
                        // "Network unavailable" keeps the dialog open and re-enables the buttons.
                        error = failure
                        if (failure == null) onDismiss()
                    }
                }
            ) { Text(if (saving) "Saving…" else "Save to journey only") }
        },
        dismissButton = { TextButton(onClick = close, enabled = !saving) { Text("Cancel") } }
    )

    // Confirming calls onDismiss directly, so the editor closes without saving. Keep editing only
    // hides this dialog, and the edits stay intact.
    if (confirmDiscard) {
        AlertDialog(
            onDismissRequest = { confirmDiscard = false },
            title = { Text("Discard endpoint changes?") },
            confirmButton = {
                TextButton(
                    onClick = onDismiss
                ) { Text("Discard changes") }
            },
            dismissButton = { TextButton(onClick = { confirmDiscard = false }) { Text("Keep editing") } }
        )
    }
}

/**
 * Map link for the captured GPS of one endpoint; null unless both coordinates were captured.
 */
internal fun capturedEndpointMapUrl(journey: CopiedJourney, start: Boolean): String? {
    // Picks the start or end pair according to start.
    val latitude = if (start) journey.startGpsLatitude else journey.endGpsLatitude
    val longitude = if (start) journey.startGpsLongitude else journey.endGpsLongitude
    // Both coordinates are required. For example, latitude 51.5 with a null longitude gives null,
    // with no link and no map button.
    if (latitude == null || longitude == null) return null
    // Each coordinate goes through coordinate() before being joined with a comma into the query
    // parameter.
    return "https://www.google.com/maps/search/?api=1&query=${latitude.coordinate()},${longitude.coordinate()}"
}

/** Map button for an endpoint's captured GPS; absent without GPS or without a map handler. */
@Composable
internal fun CapturedEndpointGpsButton(
    journey: CopiedJourney,
    start: Boolean,
    testTag: String,
    onOpenCapturedGpsMap: ((String) -> Unit)?
) {
    // Returns before emitting anything, so without a URL no button takes up space.
    val url = capturedEndpointMapUrl(journey, start) ?: return
    // Even with GPS, no button is shown unless a handler exists to receive the URL.
    if (onOpenCapturedGpsMap == null) return
    MapIconButton(
        contentDescription = "Open captured GPS in Google Maps",
        onClick = { onOpenCapturedGpsMap(url) },
        testTag = testTag
    )
}
