/*
 * Renders the location package screen: an import flow driven by the caller's
 * LocationPackageSession, followed by the list of installed packages. A pick from the system
 * document picker goes to onDocumentSelected. As the session moves through Reading, AwaitingCode,
 * Preview, Installing and Message, each branch draws only its own controls and reports user
 * choices through the callbacks. The screen keeps just two pieces of local state, the typed
 * installation code and the package waiting for removal confirmation. Removal always goes through
 * a confirmation dialog before onRemove is called.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.data.activity.LocationPackageRegistryEntity
import uk.co.drameren.towertrailmc.data.location.PackageChangeKind
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackageSession
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesUiState

/**
 * Apart from the code field and the pending removal, this screen holds no state of its own, so
 * every session change has to come back through state after a callback.
 */
@Composable
fun LocationPackagesScreen(
    state: LocationPackagesUiState,
    onDocumentSelected: (Uri) -> Unit,
    onSubmitCode: (CharArray) -> Unit,
    onConfirmInstall: () -> Unit,
    onCancelImport: () -> Unit,
    onDismissMessage: () -> Unit,
    onSetActive: (String, Boolean) -> Unit,
    onRemove: (String) -> Unit,
) {
    // A null URI means the picker closed without a choice, which is reported as onCancelImport, so
    // each launch ends in exactly one callback.
    val documentLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) onDocumentSelected(uri) else onCancelImport()
        }
    // Keyed on state.session, so the typed code starts empty again whenever the session becomes a
    // value not equal to the previous one, and text from an earlier attempt is not carried over.
    var code by remember(state.session) { mutableStateOf("") }
    // Plain remember, not rememberSaveable, so an open removal dialog is lost if the activity is
    // recreated.
    var pendingRemove by remember { mutableStateOf<LocationPackageRegistryEntity?>(null) }
    // imePadding keeps the code field above the soft keyboard, and the larger bottom padding
    // leaves room below the last package card.
    LazyColumn(
        Modifier.fillMaxSize().imePadding(),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ExpandingHeader("Manage location packages")
            Text(
                "Activate only the published location data you want the device to use for future matching.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item {
            Button(
                onClick = { documentLauncher.launch(arrayOf("application/octet-stream", "*/*")) },
                modifier = Modifier.fillMaxWidth().testTag("location_package_select"),
                enabled =
                    state.session !is LocationPackageSession.Reading &&
                        state.session !is LocationPackageSession.Installing,
            ) { Text("Select location package") }
        }
        // Binding the session to a val lets each branch smart-cast it and read that state's own
        // fields, such as fileName, packagePreview or text.
        when (val session = state.session) {
            LocationPackageSession.Idle -> Unit
            LocationPackageSession.Reading -> item {
                CircularProgressIndicator()
                Text("Reading and validating the selected package structure.")
            }
            is LocationPackageSession.AwaitingCode -> {
                item {
                    Text(
                        "Selected: ${session.fileName}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                item {
                    // The masked, single-line field holds the code only in this composable's local
                    // state until it is submitted.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        modifier = Modifier.fillMaxWidth().testTag("location_package_code"),
                        label = { Text("Installation code") },
                        supportingText = { Text("The code is distributed separately and is never logged.") },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
                item {
                    // Validation is blocked until the code reaches the codec's minimum length, so
                    // a shorter entry never reaches onSubmitCode.
                    Button(
                        onClick = {
                            // Clear the typed code from state before handing the characters over.
                            val value = code.toCharArray()
                            code = ""
                            onSubmitCode(value)
                        },
                        modifier = Modifier.testTag("location_package_unlock"),
                        enabled = code.length >= LocationPackageCodec.MIN_INSTALLATION_CODE_LENGTH,
                    ) { Text("Validate package") }
                }
                item { OutlinedButton(onClick = onCancelImport) { Text("Cancel") } }
            }
            is LocationPackageSession.Preview -> {
                val manifest = session.packagePreview.locationPackage.manifest
                item {
                    PackageSummaryCard(
                        heading =
                            when (session.packagePreview.changeKind) {
                                PackageChangeKind.NEW_INSTALL -> "Ready to install"
                                PackageChangeKind.UPDATE -> "Ready to update"
                                PackageChangeKind.DOWNGRADE -> "Downgrade confirmation required"
                                PackageChangeKind.ALREADY_INSTALLED -> "Already installed"
                                PackageChangeKind.CONFLICT -> "Version conflict"
                            },
                        detail =
                            "${manifest.displayName} by ${manifest.publisherName}\n" +
                                "Version ${manifest.packageVersion} • ${manifest.rowCount} rows\n" +
                                "${manifest.workCount} Work • ${manifest.personalCount} Personal • " +
                                "${manifest.zeroEvidenceCount} zero evidence • ${manifest.warnings.size} warnings",
                    )
                }
                // A confirm button appears only for NEW_INSTALL, UPDATE and DOWNGRADE.
                // ALREADY_INSTALLED and CONFLICT leave Cancel as the only action.
                if (session.packagePreview.changeKind !in
                    setOf(PackageChangeKind.ALREADY_INSTALLED, PackageChangeKind.CONFLICT)
                ) {
                    item {
                        Button(
                            onClick = onConfirmInstall,
                            modifier = Modifier.testTag("location_package_confirm"),
                        ) {
                            // Apart from downgrade, the label comes from the enum name.
                            // NEW_INSTALL becomes "new install", giving "Confirm new install", and
                            // UPDATE gives "Confirm update".
                            Text(
                                if (session.packagePreview.changeKind == PackageChangeKind.DOWNGRADE) {
                                    "Confirm downgrade"
                                } else {
                                    "Confirm ${session.packagePreview.changeKind.name.lowercase().replace('_', ' ')}"
                                },
                            )
                        }
                    }
                }
                item { OutlinedButton(onClick = onCancelImport) { Text("Cancel") } }
            }
            // While installing there is no Cancel button, and the select button above is disabled
            // too, so the user has no action until the session changes.
            LocationPackageSession.Installing -> item { CircularProgressIndicator() }
            is LocationPackageSession.Message ->
                item {
                    // The success flag only picks the heading. The caller supplies the text, and
                    // Done hands control back through onDismissMessage.
                    PackageSummaryCard(
                        heading = if (session.success) "Complete" else "Not completed",
                        detail = session.text,
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(onClick = onDismissMessage) { Text("Done") }
                }
        }
        item { Text("Installed packages", style = MaterialTheme.typography.titleMedium) }
        if (state.packages.isEmpty()) {
            item { Text("No location packages are installed.") }
        } else {
            // Items are keyed by packageId so each card keeps its identity when the list changes.
            // LazyColumn requires keys to be unique, so two entries with the same packageId would
            // fail here.
            items(state.packages, key = { it.packageId }) { locationPackage ->
                InstalledPackageCard(
                    locationPackage = locationPackage,
                    onSetActive = onSetActive,
                    onRequestRemove = { pendingRemove = locationPackage },
                )
            }
        }
    }
    // The dialog appears whenever a target is set. Confirm clears the target before calling
    // onRemove with the captured id, so the dialog closes even if the list update arrives later.
    pendingRemove?.let { target ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingRemove = null
                        onRemove(target.packageId)
                    },
                ) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { pendingRemove = null }) { Text("Cancel") } },
            title = { Text("Remove location package?") },
            text = { Text("${target.displayName} will no longer be available for future matching.") },
        )
    }
}

/**
 * Shows one installed package with an activation switch and a Remove button that only asks the
 * parent to open the confirmation dialog.
 */
@Composable
private fun InstalledPackageCard(
    locationPackage: LocationPackageRegistryEntity,
    onSetActive: (String, Boolean) -> Unit,
    onRequestRemove: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("location_package_${locationPackage.packageId}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // weight(1f) lets the name and publisher column take the leftover width, so the switch
            // keeps its natural size at the row's end.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(locationPackage.displayName, fontWeight = FontWeight.Bold)
                    Text(
                        "${locationPackage.publisherName} • v${locationPackage.packageVersion}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch always shows the entity's isActive and sends the requested value
                // through onSetActive. It moves only when the caller supplies an updated package,
                // and it can be toggled only when storageState is exactly "READY".
                Switch(
                    checked = locationPackage.isActive,
                    onCheckedChange = { onSetActive(locationPackage.packageId, it) },
                    modifier = Modifier.testTag("location_package_active_${locationPackage.packageId}"),
                    enabled = locationPackage.storageState == "READY",
                )
            }
            Text(
                "${locationPackage.rowCount} rows • ${locationPackage.workCount} Work • " +
                    "${locationPackage.personalCount} Personal • ${locationPackage.zeroEvidenceCount} zero evidence",
            )
            // Shows the raw storageState next to the active flag, which tells the user why the
            // switch may be disabled while Remove stays available.
            Text(
                if (locationPackage.isActive) "Active • ${locationPackage.storageState}" else "Inactive • ${locationPackage.storageState}",
                color = MaterialTheme.colorScheme.primary,
            )
            TextButton(onClick = onRequestRemove) { Text("Remove") }
        }
    }
}

/**
 * Heading-and-detail card shared by the preview summary and the result message. The detail text
 * may contain line breaks, as the preview builds it.
 */
@Composable
private fun PackageSummaryCard(heading: String, detail: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(heading, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
