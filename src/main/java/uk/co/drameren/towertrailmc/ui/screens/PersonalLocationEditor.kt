/*
 * Composable screens for listing, searching, creating, editing and deleting Personal location
 * rows. PersonalLocationEditor keeps the id of the row being edited and passes it to
 * PersonalLocationForm. The form holds its own field text, checks it, builds a
 * ProtectedPersonalRow and hands it to the caller's onSave, which reports back through a callback
 * with an error string or null. A failure whose text starts with "Likely duplicate" or "Confirm
 * moving Home" opens a confirm dialog; confirming sets a flag and saves again, and any later field
 * edit clears those flags. Deletion goes through its own confirm dialog to onDelete, and the
 * callback's result becomes the on-screen message.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import uk.co.drameren.towertrailmc.domain.activity.GeoDistance
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

/**
 * onSave receives the row, the Home-move confirmation flag, the duplicate confirmation flag and a
 * result callback; onDelete receives a personalId and a result callback. In both, the callback
 * gets null on success or an error text.
 */
@Composable
fun PersonalLocationEditor(
    rows: List<ProtectedPersonalRow>,
    onSave: (ProtectedPersonalRow, Boolean, Boolean, (String?) -> Unit) -> Unit,
    onDelete: (String, (String?) -> Unit) -> Unit,
) {
    var query by rememberSaveable { mutableStateOf("") }
    var editing by rememberSaveable { mutableStateOf<String?>(null) }
    var creating by rememberSaveable { mutableStateOf<String?>(null) }
    var deleteTarget by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the last delete message is lost when the activity is recreated, unlike
    // the saveable fields above.
    var message by remember { mutableStateOf<String?>(null) }
    Text("Personal location editor", style = MaterialTheme.typography.titleLarge)
    if (rows.isEmpty()) Text(
        "Create your Personal database here, or import one above. The first location must be Home. You can change Home after adding another location, and export your database later."
    )
    // A fresh random UUID matches no existing row, so the lookup below finds null and the form
    // opens as a new location under that id.
    Button({ creating = UUID.randomUUID().toString(); editing = creating }) { Text(if (rows.isEmpty()) "Create Personal database" else "Add location") }
    OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search") })
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        // Matching ignores case and covers both name and postcode, so query "ab" matches postcode
        // "AB1 2CD"; a blank query shows every row.
        val filtered = rows.filter { query.isBlank() || it.siteName.contains(query, true) || it.postcode.contains(query, true) }
        // Keying items by personalId keeps each list item tied to its row when filtering changes
        // positions.
        items(filtered.size, key = { filtered[it].personalId }) { PersonalLocationItem(filtered.toList(), it, { editing = it }, { deleteTarget = it }) }
    }
    message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Delete passes the id to onDelete, and its callback stores the result in message (null clears
    // it) and closes the dialog; Cancel and outside taps only close it.
    deleteTarget?.let { id -> AlertDialog({ deleteTarget = null }, { TextButton({ onDelete(id) { message = it; deleteTarget = null } }) { Text("Delete") } }, dismissButton = { TextButton({ deleteTarget = null }) { Text("Cancel") } }, title = { Text("Delete Personal location?") }, text = { Text("Only this Personal row is deleted.") }) }
    editing?.let { id ->
        key(id) {
            // Null for a newly created id, which makes the form treat it as a new location.
            val existing = rows.firstOrNull { it.personalId == id }
            PersonalLocationForm(
                id, existing, rows.isEmpty(), onSave, { editing = null },
                duplicateChoices = rows.filter { it.personalId != id }.map {
                    EndpointDetails(it.siteName, it.postcode, it.latitude, it.longitude, stableKey = "personal:" + it.personalId)
                },
                // Choosing an existing row switches the editor over to that row.
                onChooseExisting = { editing = it.stableKey?.removePrefix("personal:") },
            )
        }
    }
}

/** One Personal location row with its Edit and Delete actions, both given the row's personalId. */
@Composable
private fun PersonalLocationItem(
    rows: List<ProtectedPersonalRow>,
    index: Int,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
) {
    // The row is looked up by index in the list the caller filtered.
    val row = rows[index]
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(row.siteName, style = MaterialTheme.typography.bodyLarge)
            // Shows postcode and role name on one line, for example "AB1 2CD · HOME".
            Text("${row.postcode} · ${row.role.name}", style = MaterialTheme.typography.bodySmall)
        }
        TextButton({ onEdit(row.personalId) }) { Text("Edit") }
        TextButton({ onDelete(row.personalId) }) { Text("Delete") }
    }
}

/**
 * original is the row being edited; prefill only seeds name, postcode, coordinates, type and role
 * when original is null, while radius and external id come from original alone. first locks the
 * form to a Personal Home entry.
 */
@Composable
fun PersonalLocationForm(
    id: String,
    original: ProtectedPersonalRow?,
    first: Boolean,
    onSave: (ProtectedPersonalRow, Boolean, Boolean, (String?) -> Unit) -> Unit,
    onClose: () -> Unit,
    prefill: ProtectedPersonalRow? = null,
    saveLabel: String = "Save", duplicateChoices: List<EndpointDetails> = emptyList(),
    onChooseExisting: (EndpointDetails) -> Unit = {}
) {
    val initial = original ?: prefill
    var name by rememberSaveable { mutableStateOf(initial?.siteName.orEmpty()) }
    var postcode by rememberSaveable { mutableStateOf(initial?.postcode.orEmpty()) }
    // Non-finite stored coordinates open as empty fields, so the user must enter valid numbers
    // again.
    var latitude by rememberSaveable { mutableStateOf(initial?.latitude?.takeIf { it.isFinite() }?.toString().orEmpty()) }
    var longitude by rememberSaveable { mutableStateOf(initial?.longitude?.takeIf { it.isFinite() }?.toString().orEmpty()) }
    // A first location starts as type PERSONAL with role HOME; any other new location starts with
    // a blank type, which save rejects until one is chosen, and role NONE.
    var type by rememberSaveable { mutableStateOf(initial?.locationType ?: if (first) "PERSONAL" else "") }
    var role by rememberSaveable { mutableStateOf(initial?.role?.name ?: if (first) "HOME" else "NONE") }
    var radius by rememberSaveable { mutableStateOf(original?.gateContinuationRadiusMeters?.toString().orEmpty()) }
    var externalId by rememberSaveable { mutableStateOf(original?.externalSiteId.orEmpty()) }
    // These flags use plain remember, so dialog and confirmation state does not survive activity
    // recreation.
    var error by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var duplicateReason by remember { mutableStateOf<String?>(null) }
    var confirmedHome by remember { mutableStateOf(false) }
    var confirmedDuplicate by remember { mutableStateOf(false) }
    // Runs on first composition and again whenever any field changes, so a confirmation only
    // covers the values shown when it was given.
    LaunchedEffect(name, postcode, latitude, longitude, type, role, radius, externalId) {
        confirmedHome = false
        confirmedDuplicate = false
    }
    // Compares against original or the new-row defaults, not prefill, so a prefilled new form
    // counts as changed: prefill name "Park" against "" makes it dirty and closing asks to
    // discard.
    val isDirty = name != original?.siteName.orEmpty() ||
        postcode != original?.postcode.orEmpty() ||
        latitude != original?.latitude?.toString().orEmpty() ||
        longitude != original?.longitude?.toString().orEmpty() ||
        type != (original?.locationType ?: if (first) "PERSONAL" else "") ||
        role != (original?.role?.name ?: if (first) "HOME" else "NONE") ||
        radius != original?.gateContinuationRadiusMeters?.toString().orEmpty() ||
        externalId != original?.externalSiteId.orEmpty()
    fun save() {
        // Parsing "NaN" yields a value, so the isFinite checks below are needed as well as the
        // null checks.
        val lat = latitude.toDoubleOrNull(); val lon = longitude.toDoubleOrNull()
        // Latitude must lie in -90..90 and longitude in -180..180, so "91" for latitude is
        // rejected.
        if (name.isBlank() || postcode.isBlank() || lat == null || lon == null ||
            !lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0 || type.isBlank()
        ) {
            error = "Fill in name, postcode, valid coordinates and Location Type."
            return
        }
        // A blank radius is saved as null; "-5" fails the sign check and "2.5" fails toIntOrNull.
        if (radius.isNotBlank() && (radius.toIntOrNull() == null || radius.toInt() < 0)) {
            error = "Gate radius must be blank or whole metres, zero or greater."
            return
        }
        // saving disables the Save and Close buttons and blocks dismissal until onSave calls back.
        saving = true
        onSave(
            ProtectedPersonalRow(
                id, name, postcode, lat, lon, radius.toIntOrNull(), type,
                externalId.ifBlank { null }, LocationRole.valueOf(role),
            ),
            confirmedHome,
            confirmedDuplicate,
        ) { failed ->
            saving = false
            // Null closes the form; any other text is shown as the error, and the two confirmation
            // prefixes also open the confirm dialog.
            if (failed == null) onClose() else {
                error = failed
                if (failed.startsWith("Likely duplicate") || failed.startsWith("Confirm moving Home")) duplicateReason = failed
            }
        }
    }
    // Outside taps do nothing while saving; with unsaved changes they ask before closing.
    AlertDialog(
        onDismissRequest = { if (!saving) if (isDirty) confirmDiscard = true else onClose() },
        confirmButton = {
            TextButton(::save, enabled = !saving) { Text(if (saving) "Saving…" else saveLabel) }
        },
        dismissButton = {
            TextButton(
                onClick = { if (!saving) if (isDirty) confirmDiscard = true else onClose() },
                enabled = !saving
            ) { Text("Close") }
        },
        title = { Text(if (first) "Create Home" else "Edit Personal location") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).imePadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (first) Text("Your first location is Home. You can move Home after saving a second location.")
                OutlinedTextField(name, { name = it }, label = { Text("Name") })
                OutlinedTextField(postcode, { postcode = it }, label = { Text("Postcode") })
                OutlinedTextField(latitude, { latitude = it }, label = { Text("Latitude") })
                OutlinedTextField(longitude, { longitude = it }, label = { Text("Longitude") })
                // The lookup callback copies coordinates into the fields when its flag is true, or
                // otherwise copies the looked-up postcode.
                PostcodeLookupControls(postcode, latitude, longitude) { value, coordinates ->
                    if (coordinates) {
                        latitude = value.latitude.toString()
                        longitude = value.longitude.toString()
                    } else {
                        postcode = value.postcode
                    }
                }
                Text("Location Type (required)")
                // On a first location every type chip is disabled; on an existing Home row only
                // PERSONAL stays enabled. Choosing WORK or NONE also resets role to NONE.
                listOf("WORK", "PERSONAL", "NONE").forEach { choice ->
                    FilterChip(
                        selected = type == choice,
                        onClick = {
                            type = choice; if (choice != "PERSONAL") role = "NONE"
                        },
                        label = { Text(choice.lowercase().replaceFirstChar { it.uppercase() }) },
                        enabled = !first && (original?.role != LocationRole.HOME || choice == "PERSONAL")
                    )
                }
                Text("Role")
                // Role chips work only for PERSONAL rows that are neither first nor already Home,
                // so Home cannot be taken off its own row and is moved by giving it to another
                // row.
                listOf("NONE", "HOME", "SHOP").forEach { choice ->
                    FilterChip(
                        selected = role == choice,
                        onClick = { role = choice },
                        label = { Text(choice.lowercase().replaceFirstChar { it.uppercase() }) },
                        enabled = type == "PERSONAL" && !first && original?.role != LocationRole.HOME
                    )
                }
                OutlinedTextField(
                    radius,
                    { radius = it },
                    label = { Text("Gate continuation radius metres (optional)") }
                )
                OutlinedTextField(
                    externalId,
                    { externalId = it },
                    label = { Text("External reference identifier (optional)") }
                )
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    )
    if (confirmDiscard) AlertDialog(
        { confirmDiscard = false },
        {
            // Closes without saving and drops all edits.
            TextButton(onClose) { Text("Discard") }
        },
        dismissButton = { TextButton({ confirmDiscard = false }) { Text("Continue editing") } },
        title = { Text("Discard changes?") })
    duplicateReason?.let {
        AlertDialog(
            { duplicateReason = null },
            {
                TextButton({
                    // The flag is set before save() runs again, and no field changed, so the reset
                    // effect does not clear it for this retry.
                    if (it.startsWith("Likely duplicate")) confirmedDuplicate = true else confirmedHome = true
                    duplicateReason = null; save()
                }) { Text(if (it.startsWith("Likely duplicate")) "Create anyway" else "Move Home") }
            },
            dismissButton = { TextButton({ duplicateReason = null }) { Text("Cancel") } },
            title = { Text("Confirm save") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(it)
                    if (it.startsWith("Likely duplicate")) {
                        // A candidate is listed when its trimmed name matches ignoring case and
                        // its postcode matches ignoring spaces and case ("ab1 2cd" equals
                        // "AB12CD"), or when both sets of coordinates parse and lie within 25
                        // metres.
                        duplicateChoices.filter { candidate ->
                            (candidate.name?.trim().equals(name.trim(), true) == true &&
                                candidate.postcode?.replace(" ", "")
                                ?.equals(postcode.replace(" ", ""), true) == true) ||
                                latitude.toDoubleOrNull()?.let { lat ->
                                    longitude.toDoubleOrNull()?.let { lon ->
                                        candidate.latitude?.let { otherLat ->
                                            candidate.longitude?.let { otherLon ->
                                                GeoDistance.meters(lat, lon, otherLat, otherLon) <= 25.0
                                            }
                                        }
                                    }
                                } == true
                        }.forEach { choice ->
                            TextButton(
                                { duplicateReason = null; onChooseExisting(choice) }) {
                                // Choosing a candidate closes this dialog and calls
                                // onChooseExisting; in the editor this moves editing to that row.
                                Text("Use existing: ${choice.name} · ${choice.postcode}")
                            }
                        }
                    }
                }
            })
    }
}
