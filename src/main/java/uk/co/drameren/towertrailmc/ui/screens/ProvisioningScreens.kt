/*
 * Draws the Personal database import and export flow as one scrolling column, driven by
 * ProvisioningUiState and its ImportSession. The screen holds no workflow logic: every button
 * calls back to the caller, and the caller's next session decides which fields, progress rows or
 * dialogs appear. Typed security codes stay in local state tied to the session, and are copied to
 * CharArrays and cleared before they are handed off. System pickers open packages and choose
 * export targets. The two replacement warnings are dialogs drawn outside the list.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.data.activity.PersonalImportRelationship
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow
import uk.co.drameren.towertrailmc.ui.provisioning.ImportSession
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningUiState

/**
 * Draws the screen for the given state and never changes the session itself. The default
 * onSaveLocation and onDeleteLocation do nothing but pass the message "Editor unavailable" to
 * their result callback. A caller that wires only the import flow still gets an editor that
 * answers each save or delete.
 */
@Composable
fun PrivateLocationsProvisioningScreen(
    state: ProvisioningUiState,
    onDocumentSelected: (Uri) -> Unit,
    onSubmitPassphrase: (CharArray) -> Unit,
    onConfirm: () -> Unit,
    onConfirmFirstReplacement: () -> Unit,
    onRequestExport: (Boolean) -> Unit,
    onSubmitExportCodes: (CharArray, CharArray) -> Unit,
    onCancelExportCode: () -> Unit,
    onSaveExport: (Uri) -> Unit,
    onCancelExportDestination: () -> Unit,
    onReplaceWithoutExport: () -> Unit,
    onCancel: () -> Unit,
    onDismissMessage: () -> Unit,
    onSaveLocation: (ProtectedPersonalRow, Boolean, Boolean, (String?) -> Unit) -> Unit = { _, _, _, result ->
        result("Editor unavailable")
    },
    onDeleteLocation: (String, (String?) -> Unit) -> Unit = { _, result ->
        result("Editor unavailable")
    }
) {
    val session = state.importSession
    // OpenDocument gives null when the user backs out of the picker. That case calls onCancel, so
    // closing the picker cancels the whole import session, not just the pick.
    val openDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) onDocumentSelected(uri) else onCancel()
    }
    // A null destination calls onCancelExportDestination rather than onCancel, so backing out here
    // leaves the caller to decide what follows.
    val saveDocument = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        if (uri != null) onSaveExport(uri) else onCancelExportDestination()
    }
    // Keyed on session, so this field and the two export fields go back to empty whenever the
    // caller supplies a session not equal to the last one. Typed text never carries from one step
    // into the next.
    var importCode by remember(session) { mutableStateOf("") }
    var exportCode by remember(session) { mutableStateOf("") }
    var exportCodeAgain by remember(session) { mutableStateOf("") }

    // imePadding keeps the text fields above the soft keyboard. The 96 dp bottom padding leaves
    // space under the last item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no installed database the card shows "Missing". Otherwise it shows the version, the
        // location count and the evidence counts from state.personalDatabase.
        item {
            val current = state.personalDatabase
            SummaryCard(
                status = if (current == null) "Missing" else "Ready",
                detail = if (current == null) "No Personal database is installed." else
                    "Version ${current.packageVersion} • ${current.rowCount} locations\n" +
                        "${current.homeCount} Home • ${current.personalRoleCount} other records\n" +
                        "Evidence: ${current.workEvidenceCount} Work • " +
                        "${current.personalEvidenceCount} Personal • ${current.zeroEvidenceCount} zero"
            )
        }
        item {
            Button(
                onClick = { openDocument.launch(arrayOf("application/octet-stream", "*/*")) },
                modifier = Modifier.fillMaxWidth().testTag("personal_select_package"),
                enabled = session is ImportSession.Idle || session is ImportSession.Message
            ) { Text(if (state.personalDatabase == null) "Import Personal database" else "Select replacement database") }
        }
        // Shown only when a database is installed. Passing false here, while the replacement
        // dialog's "Export current database first" passes true, lets the caller tell a plain
        // export from one made before a replacement.
        if (state.personalDatabase != null) item {
            OutlinedButton(
                onClick = { onRequestExport(false) },
                modifier = Modifier.fillMaxWidth().testTag("personal_export"),
                enabled = session is ImportSession.Idle || session is ImportSession.Message
            ) { Text("Export") }
        }
        // Each branch adds only the items for its step. The progress states have no buttons, so no
        // other action can start until the caller moves the session on.
        when (session) {
            ImportSession.Idle -> Unit
            ImportSession.Reading -> item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Reading local package")
                }
            }
            is ImportSession.AwaitingPassphrase -> {
                item {
                    OutlinedTextField(
                        value = importCode,
                        onValueChange = { importCode = it },
                        modifier = Modifier.fillMaxWidth().testTag("personal_security_code"),
                        label = { Text("Security code") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true
                    )
                }
                // The code is copied to a CharArray and the field is cleared before the callback
                // runs. The text no longer sits in Compose state while the caller works. The
                // button stays disabled while the field is empty.
                item {
                    Button(
                        onClick = {
                            val code = importCode.toCharArray()
                            importCode = ""
                            onSubmitPassphrase(code)
                        },
                        modifier = Modifier.testTag("personal_unlock"),
                        enabled = importCode.isNotEmpty()
                    ) { Text("Unlock") }
                }
                item { OutlinedButton(onClick = onCancel) { Text("Cancel") } }
            }
            is ImportSession.Preview -> {
                // The preview adds the source file name and a line from relationshipLabel to the
                // same counts shown for the installed database. The user can see how the package
                // relates to what is installed before confirming.
                item {
                    SummaryCard(
                        status = "Ready to import",
                        detail = "File: ${session.fileName}\n" +
                            "Version ${session.packageVersion} • ${session.rowCount} locations\n" +
                            "${session.homeCount} Home • ${session.personalRoleCount} other records\n" +
                            "Evidence: ${session.workEvidenceCount} Work • " +
                            "${session.personalEvidenceCount} Personal • ${session.zeroEvidenceCount} zero\n" +
                            relationshipLabel(session.relationship)
                    )
                }
                // The label is "Import database" when nothing is installed and "Continue" when a
                // database is already present.
                item {
                    Button(onClick = onConfirm, modifier = Modifier.testTag("personal_confirm_import")) {
                        Text(if (state.personalDatabase == null) "Import database" else "Continue")
                    }
                }
                item { OutlinedButton(onClick = onCancel) { Text("Cancel") } }
            }
            is ImportSession.AwaitingExportCode -> {
                // Any error the caller set on this session is shown above the two code fields.
                session.error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                item {
                    Text("Enter a security code for a fresh export. Import codes cannot decrypt your current database.")
                }
                item {
                    OutlinedTextField(exportCode, { exportCode = it }, Modifier.fillMaxWidth().testTag("personal_export_code"), label = { Text("Export security code") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                }
                item {
                    OutlinedTextField(exportCodeAgain, { exportCodeAgain = it }, Modifier.fillMaxWidth().testTag("personal_export_code_again"), label = { Text("Repeat export security code") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                }
                // Both codes go to onSubmitExportCodes without being compared here. Checking that
                // they match is left to the caller. Both fields are cleared first, so a rejected
                // attempt must be typed in again.
                item {
                    Button(onClick = {
                        val first = exportCode.toCharArray(); val again = exportCodeAgain.toCharArray()
                        exportCode = ""; exportCodeAgain = ""
                        onSubmitExportCodes(first, again)
                    }, enabled = exportCode.isNotEmpty() && exportCodeAgain.isNotEmpty()) { Text("Submit") }
                }
                item { OutlinedButton(onClick = onCancelExportCode) { Text("Cancel") } }
            }
            is ImportSession.AwaitingExportDestination -> {
                item {
                    Text("Choose where to save the encrypted export. Android has not been asked to overwrite an existing name automatically.")
                }
                item {
                    // suggestedFileName becomes the proposed name in the system save dialog. The
                    // user can still change it there.
                    Button(onClick = { saveDocument.launch(session.suggestedFileName) }, modifier = Modifier.testTag("personal_choose_export_destination")) {
                        Text("Choose export destination")
                    }
                }
                item { OutlinedButton(onClick = onCancelExportDestination) { Text("Cancel") } }
            }
            ImportSession.Exporting -> item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Rereading database and exporting")
                }
            }
            // Shown while the caller replaces the database. Like Reading and Exporting, this step
            // offers no cancel.
            ImportSession.Installing -> item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("Replacing Personal database")
                }
            }
            is ImportSession.Message -> {
                // success picks the card title, "Complete" or "Not completed". The caller's text
                // fills the body.
                item {
                    SummaryCard(if (session.success) "Complete" else "Not completed", session.text)
                }
                item { OutlinedButton(onClick = onDismissMessage) { Text("Dismiss") } }
            }
            // Replacement warnings are shown as dialogs below.
            ImportSession.FirstReplacementWarning, is ImportSession.FinalReplacementWarning -> Unit
        }
        // The location editor is added whatever the session step, so it is always the last item in
        // the list.
        item {
            PersonalLocationEditor(
                state.locations,
                onSaveLocation,
                onDeleteLocation
            )
        }
    }

    // The warning dialogs are drawn outside the LazyColumn, over the whole screen. Tapping outside
    // the dialog and pressing Cancel both call onCancel, so dismissing the dialog ends the
    // session.
    if (session is ImportSession.FirstReplacementWarning) AlertDialog(
        onDismissRequest = onCancel,
        title = {
            Text("Import first Personal database?")
        },
        text = {
            Text("This installs a validated database onto the device. Later packages in the same receiver-bound chain can then be imported when Android permits it.")
        },
        confirmButton = { TextButton(onClick = onConfirmFirstReplacement, modifier = Modifier.testTag("personal_first_replace_confirm")) {
            // Confirming calls onConfirmFirstReplacement, which is separate from onConfirm, so the
            // caller can tell a first install from a preview confirmation.
            Text("Install")
        } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } }
    )
    (session as? ImportSession.FinalReplacementWarning)?.let { warning ->
        AlertDialog(
            onDismissRequest = onCancel,
            title = {
                Text("Replace Personal database?")
            },
            text = {
                Text(
                    when {
                        // The checks run in order. A completed backup takes priority, so an
                        // exportError is shown only when no backup finished. With neither, a
                        // generic warning is shown.
                        warning.backupCompleted -> "The current database was exported and verified. Replacement will not happen automatically."
                        warning.exportError != null -> warning.exportError
                        else -> "This cannot be undone unless you have exported the current database."
                    }
                )
            },
            confirmButton = {
                Column {
                    // This button stays available after a backup has completed, so the user can
                    // export again from the dialog.
                    TextButton(onClick = { onRequestExport(true) }, modifier = Modifier.testTag("personal_export_before_replace")) {
                        Text("Export current database first")
                    }
                    TextButton(onClick = onReplaceWithoutExport, modifier = Modifier.testTag("personal_replace_without_export")) {
                        // Both states call onReplaceWithoutExport. Only the label changes once
                        // backupCompleted is true.
                        Text(if (warning.backupCompleted) "Replace now" else "Replace without export")
                    }
                }
            },
            dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } }
        )
    }
}

/**
 * The card used for the installed database, the import preview and result messages. status is the
 * bold first line, and detail is the muted body, which may contain newlines.
 */
@Composable
private fun SummaryCard(status: String, detail: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(status, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * The when is exhaustive over the enum with no else branch. Adding a PersonalImportRelationship
 * constant will not compile until it gets a label here.
 */
private fun relationshipLabel(relationship: PersonalImportRelationship) = when (relationship) {
    PersonalImportRelationship.NEW -> "New Personal database"
    PersonalImportRelationship.REPLACEMENT -> "Replaces a different Personal database"
    PersonalImportRelationship.UPDATE -> "Update to a higher package version"
    PersonalImportRelationship.DOWNGRADE -> "Downgrade to a lower package version"
    // ALREADY_INSTALLED and VERSION_CONFLICT only get labels here. The preview's confirm button is
    // offered for every relationship, so whether to continue is left to the caller.
    PersonalImportRelationship.ALREADY_INSTALLED -> "This exact database is already installed"
    PersonalImportRelationship.VERSION_CONFLICT ->
        "Conflict: same version, different content"
}
