/*
 * Draws the app update screen from a single UpdateUiState. It shows the installed version, an
 * editable server address, a check button, a busy spinner with a status message, the release found
 * with a download or install button, and any site packages. Every control, the address field
 * included, is disabled while state.busy is true. User actions only call the supplied callbacks,
 * and the screen changes only when a new state arrives.
 */
package uk.co.drameren.towertrailmc.ui.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.ui.developer.TitledCard
import uk.co.drameren.towertrailmc.ui.screens.ScreenHeader

/**
 * The screen holds no update logic: the address, the catalogue found, the busy flag and the
 * message all come from [UpdateUiState], and every action goes out through the callbacks.
 */
@Composable
fun UpdateScreen(
    state: UpdateUiState,
    onAddressChange: (String) -> Unit,
    onCheck: () -> Unit,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onOpenSitePackage: (SitePackage) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize().imePadding().testTag("updates_list"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { ScreenHeader("App updates", "Installed version ${state.installedVersion}") }
        item {
            // The field shows state.address and sends each edit to onAddressChange; it keeps no
            // text of its own, so what it shows changes only when the state does. The Uri keyboard
            // type only changes the soft keyboard offered, not what can be typed.
            OutlinedTextField(
                value = state.address,
                onValueChange = onAddressChange,
                modifier = Modifier.fillMaxWidth().testTag("update_address"),
                label = { Text("Update server") },
                placeholder = { Text("https://updates.example.com") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                enabled = !state.busy,
                singleLine = true,
            )
        }
        item {
            // Checking needs an address that is not blank, so text made only of whitespace keeps
            // the button disabled.
            Button(
                onClick = onCheck,
                modifier = Modifier.fillMaxWidth().testTag("update_check"),
                enabled = !state.busy && state.address.isNotBlank(),
            ) { Text("Check for updates") }
        }
        // The status row appears while busy, when a message is set, or both. When busy with no
        // message, it shows only the spinner.
        if (state.busy || state.message != null) {
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (state.busy) CircularProgressIndicator()
                    state.message?.let { Text(it, modifier = Modifier.testTag("update_message")) }
                }
            }
        }
        state.update?.let { release ->
            item {
                // The release card appears only when the state holds an update. Its size in bytes
                // and its SHA-256 are shown exactly as the release file gives them.
                TitledCard("TowerTrail MC ${release.versionName}", Modifier.testTag("update_release")) {
                    Text("${release.file.sizeBytes} bytes, SHA-256 ${release.file.sha256}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Install is offered only once the download has been verified.
                    if (state.readyToInstall) {
                        Button(
                            onClick = onInstall,
                            modifier = Modifier.testTag("update_install"),
                            enabled = !state.busy,
                        ) { Text("Install update") }
                    } else {
                        // Until readyToInstall is true the card offers Download instead. Both
                        // buttons share the busy check, so neither can start while another action
                        // is running.
                        Button(
                            onClick = onDownload,
                            modifier = Modifier.testTag("update_download"),
                            enabled = !state.busy,
                        ) { Text("Download") }
                    }
                }
            }
        }
        if (state.sites.isNotEmpty()) {
            item { Text("Site packages", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            // Site cards have no item key, so they are tracked by their position in the list. Each
            // test tag uses the file's SHA-256, so two packages with the same hash share a tag.
            items(state.sites) { site ->
                TitledCard(site.name, Modifier.testTag("update_site_${site.file.sha256}")) {
                    Text("${site.file.sizeBytes} bytes", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The whole SitePackage, not just its file, goes to onOpenSitePackage, and the
                    // button is disabled while busy like every other action.
                    OutlinedButton(onClick = { onOpenSitePackage(site) }, enabled = !state.busy) {
                        Text("Open in Location packages")
                    }
                }
            }
        }
    }
}
