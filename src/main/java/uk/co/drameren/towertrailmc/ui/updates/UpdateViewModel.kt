/*
 * Drives the in-app update screen by checking a server's catalog, then downloading and installing
 * an offered APK, with all results published through one StateFlow of UpdateUiState. A check that
 * succeeds records the server, and the update is offered only if it passes the version,
 * application id and signer rules. Download needs that server and update, and install needs the
 * downloaded file, so the steps must run in that order. Network work goes through request, whose
 * busy flag makes overlapping calls do nothing, and editing the address throws away every earlier
 * result.
 */
package uk.co.drameren.towertrailmc.ui.updates

import android.content.Context
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val repository: UpdateRepository,
) : ViewModel() {
    private val state = MutableStateFlow(
        UpdateUiState(
            address = repository.configuredAddress,
            installedVersion = repository.installed.versionName,
        ),
    )
    val uiState: StateFlow<UpdateUiState> = state.asStateFlow()

    /**
     * Null until a check against this server succeeds, and editAddress clears it and
     * downloadedApk, so download, install and site calls do nothing until a new check.
     */
    private var checkedServer: URI? = null
    private var downloadedApk: File? = null

    fun checkConfiguredServer() {
        if (state.value.address.isNotBlank()) check()
    }

    fun editAddress(address: String) {
        // While not busy, this rebuilds the state from only the address and installed version, so
        // every other field returns to its default.
        if (state.value.busy) return
        checkedServer = null
        downloadedApk = null
        state.value = UpdateUiState(
            address = address,
            installedVersion = state.value.installedVersion,
        )
    }

    fun check() {
        if (state.value.busy) return
        // setAddress throws IllegalArgumentException for a bad address, and that exception's
        // message is shown. On success the stored address is written back through editAddress,
        // which also clears old results.
        val server = try {
            repository.setAddress(state.value.address)
        } catch (exception: IllegalArgumentException) {
            state.value = state.value.copy(message = exception.message)
            return
        }
        editAddress(repository.configuredAddress)
        request("Checking for updates…") {
            val catalog = repository.check(server)
            checkedServer = server
            val installed = repository.installed
            // For example, installed code 5 and server code 7 with the same id and signers give an
            // update, but different signers give none.
            val available = catalog.apk?.takeIf {
                it.versionCode > installed.versionCode &&
                    it.applicationId == installed.applicationId &&
                    it.signers == installed.signers
            }
            // The branch order means an id or signer mismatch is reported before any version
            // comparison.
            val message = when {
                catalog.apk == null -> "The server has no APK published."
                catalog.apk.applicationId != installed.applicationId ->
                    "The server APK is for a different TowerTrail installation."
                catalog.apk.signers != installed.signers ->
                    "The server APK uses a different signing certificate."
                catalog.apk.versionCode < installed.versionCode ->
                    "This phone has a newer version than the server."
                catalog.apk.versionCode == installed.versionCode ->
                    "TowerTrail MC is up to date."
                else -> "Version ${catalog.apk.versionName} is available."
            }
            state.value = state.value.copy(
                message = message,
                update = available,
                sites = catalog.sitePackages,
            )
        }
    }

    fun downloadUpdate() {
        val server = checkedServer ?: return
        val release = state.value.update ?: return
        request("Downloading ${release.versionName}…") {
            val apk = repository.downloadApk(server, release)
            downloadedApk = apk
            state.value = state.value.copy(
                message = "Download verified. The update is ready to install.",
                readyToInstall = true,
            )
        }
    }

    fun installUpdate(context: Context) {
        val apk = downloadedApk ?: return
        try {
            val intent = repository.installerIntent(apk)
            context.startActivity(intent)
            // When the repository returns the unknown-sources settings screen instead of the
            // installer, the user is asked to return and tap install again.
            if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                state.value = state.value.copy(
                    message = "Allow installs from TowerTrail MC. Return here, then tap Install update.",
                )
            }
        } catch (exception: UpdateFailure) {
            // If the downloaded file is gone, it is forgotten and readyToInstall is cleared, so
            // the update has to be downloaded again.
            if (!apk.isFile) {
                downloadedApk = null
                state.value = state.value.copy(readyToInstall = false)
            }
            state.value = state.value.copy(message = exception.message)
        } catch (_: Exception) {
            state.value = state.value.copy(
                message = "Android could not open the package installer or install settings.",
            )
        }
    }

    /**
     * This gives a lazy downloader tied to the checked server, or null when no check has succeeded
     * or the site was not in the last catalog.
     */
    fun siteDownload(site: SitePackage): (suspend () -> ByteArray)? {
        val server = checkedServer ?: return null
        if (site !in state.value.sites) return null
        return { repository.downloadSite(server, site) }
    }

    // Runs the action while busy, turning failures into the status message.
    private fun request(
        message: String,
        action: suspend () -> Unit,
    ) {
        if (state.value.busy) return
        state.value = state.value.copy(message = message, busy = true)
        viewModelScope.launch {
            try {
                action()
            } catch (cause: CancellationException) {
                throw cause
            } catch (exception: UpdateFailure) {
                state.value = state.value.copy(message = exception.message)
            } catch (_: Exception) {
                state.value = state.value.copy(
                    message = "Could not connect to the update server or read the download.",
                )
            } finally {
                state.value = state.value.copy(busy = false)
            }
        }
    }
}
