/*
 * Drives the screen flow for importing, installing, activating and removing location packages. One
 * session state moves from Idle to Reading while a package is read, to AwaitingCode once it passes
 * the protected-package check, back to Reading while the installation code is checked, then to
 * Preview and Installing, and ends in a Message that dismissMessage returns to Idle. Package bytes
 * wait in pendingBytes between the read and the code submission. They and the code are zero-filled
 * once used or abandoned. Install and remove run the beforeMutation hook first and stop if it
 * fails.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import uk.co.drameren.towertrailmc.data.location.LocationPackageInstallResult
import uk.co.drameren.towertrailmc.data.location.LocationPackagePreviewResult
import uk.co.drameren.towertrailmc.data.location.LocationPackageRepository
import uk.co.drameren.towertrailmc.data.location.PackageChangeKind
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec

/**
 * beforeMutation defaults to a no-op and runs before install and remove, but not before setActive.
 */
class LocationPackagesViewModel(
    private val repository: LocationPackageRepository,
    private val beforeMutation: suspend () -> Unit = {},
) : ViewModel() {
    private val session = MutableStateFlow<LocationPackageSession>(LocationPackageSession.Idle)

    // Pairs the repository's package list with the session. Collection stays alive for 5 seconds
    // after the last subscriber leaves, and an empty LocationPackagesUiState() is shown until both
    // sources have emitted.
    val uiState: StateFlow<LocationPackagesUiState> = combine(repository.observePackages(), session) { packages, importSession ->
        LocationPackagesUiState(packages, importSession)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LocationPackagesUiState())

    // Holds bytes only while the session is AwaitingCode; submitInstallationCode takes them over,
    // otherwise clearPending wipes them.
    private var pendingBytes: ByteArray? = null
    // Only read and preview coroutines are stored here, so cancelImport never stops an install or
    // remove.
    private var importJob: Job? = null

    // Shows a message and returns false when the hook throws an ordinary exception, so the caller
    // leaves the package unchanged. Cancellation and non-Exception throwables are rethrown so
    // coroutine cancellation still works.
    private suspend fun preserveHistory(): Boolean = runCatching { beforeMutation() }
        .fold(
            onSuccess = { true },
            onFailure = { failure ->
                if (failure is CancellationException || failure !is Exception) throw failure
                showMessage("Historical location details could not be preserved. Package unchanged.", false)
                false
            },
        )

    fun selectPackage(context: Context, uri: Uri) = readProtectedPackage("The selected package could not be read.") {
            val name = context.contentResolver.packageDisplayName(uri, "Selected package")
            val bytes = context.contentResolver.readPackageBytes(uri, LocationPackageCodec.MAX_PACKAGE_BYTES)
            name to bytes
        }

    internal fun selectDownloadedPackage(name: String, download: suspend () -> ByteArray) = readProtectedPackage(
        "The site package could not be downloaded. Check for updates and try again.",
    ) { name to download() }

    private fun readProtectedPackage(
        failure: String,
        read: suspend () -> Pair<String, ByteArray>,
    ) {
        // Reads are refused while installing. Any earlier read or preview is cancelled and its
        // bytes wiped before the new read starts.
        if (session.value == LocationPackageSession.Installing) return
        cancelImport()
        session.value = LocationPackageSession.Reading
        importJob = viewModelScope.launch {
            try {
                val (name, bytes) = withContext(Dispatchers.IO) { read() }
                // Rejected bytes are zeroed at once because nothing else keeps a reference to
                // them.
                if (!LocationPackageCodec.isProtectedLocationPackage(bytes)) {
                    bytes.fill(0)
                    showMessage("The selected file is not a protected Location Package.", false)
                } else {
                    pendingBytes = bytes
                    session.value = LocationPackageSession.AwaitingCode(name)
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so that a cancelled read ends quietly instead of replacing the session
                // with the failure message.
                throw cancelled
            } catch (error: Exception) {
                showMessage(failure, false)
            }
        }
    }

    fun submitInstallationCode(code: CharArray) {
        // A call outside AwaitingCode, such as a second submit after the session moved to Reading,
        // only wipes the code.
        val awaiting = session.value as? LocationPackageSession.AwaitingCode ?: run {
            code.fill('\u0000')
            return
        }
        val bytes = pendingBytes ?: run {
            code.fill('\u0000')
            showMessage("The selected package is no longer available.", false)
            return
        }
        // From here the coroutine owns the bytes and wipes them itself, so clearPending has
        // nothing left to zero.
        pendingBytes = null
        session.value = LocationPackageSession.Reading
        importJob = viewModelScope.launch {
            val preview = try {
                withContext(Dispatchers.Default) { repository.previewProtected(bytes, code) }
            } finally {
                // Wipe the package bytes and the code whether or not the preview succeeded.
                bytes.fill(0)
                code.fill('\u0000')
            }
            when (preview) {
                is LocationPackagePreviewResult.Ready ->
                    session.value = LocationPackageSession.Preview(awaiting.fileName, preview.preview)
                is LocationPackagePreviewResult.Rejected ->
                    showMessage("The package could not be authenticated. Check the installation code and selected file.", false)
            }
        }
    }

    fun confirmInstall() {
        val preview = (session.value as? LocationPackageSession.Preview)?.packagePreview ?: return
        session.value = LocationPackageSession.Installing
        viewModelScope.launch {
            if (!preserveHistory()) return@launch
            // A downgrade is allowed only when the preview shown to the user already classified
            // the change as one.
            val result = repository.install(
                preview.locationPackage,
                allowDowngrade = preview.changeKind == PackageChangeKind.DOWNGRADE,
            )
            val message = when (result) {
                is LocationPackageInstallResult.Installed ->
                    "${preview.locationPackage.manifest.displayName} is installed and ready."
                LocationPackageInstallResult.AlreadyInstalled ->
                    "This package is already installed."
                LocationPackageInstallResult.Conflict ->
                    "This package ID and version conflict with the installed package."
                LocationPackageInstallResult.DowngradeConfirmationRequired ->
                    "Downgrade confirmation is required."
                is LocationPackageInstallResult.FailedPreserved -> result.message
            }
            // AlreadyInstalled counts as success because the package ends up installed either way.
            val success = result is LocationPackageInstallResult.Installed ||
                result == LocationPackageInstallResult.AlreadyInstalled
            showMessage(message, success)
        }
    }

    fun setActive(packageId: String, active: Boolean) {
        viewModelScope.launch {
            // Success shows no message; any change in the list reaches the screen only through
            // observePackages.
            val updated = repository.setActive(packageId, active)
            if (!updated) showMessage("The package state could not be changed.", false)
        }
    }

    fun remove(packageId: String) {
        viewModelScope.launch {
            if (!preserveHistory()) return@launch
            val removed = repository.remove(packageId)
            showMessage(
                if (removed) "Location Package removed." else "The package could not be removed.",
                removed,
            )
        }
    }

    fun cancelImport() {
        // An install in progress cannot be interrupted, and the session stays Installing.
        if (session.value == LocationPackageSession.Installing) return
        importJob?.cancel()
        clearPending()
        session.value = LocationPackageSession.Idle
    }

    fun dismissMessage() {
        // Only a Message is cleared, so a dismiss that arrives during a read or preview leaves
        // that step running.
        if ((session.value as? LocationPackageSession.Message) != null) {
            session.value = LocationPackageSession.Idle
        }
    }

    private fun clearPending() {
        pendingBytes?.fill(0)
        pendingBytes = null
    }

    override fun onCleared() {
        // viewModelScope is cancelled on clear, so only bytes still waiting for a code need wiping
        // here.
        clearPending()
    }

    private fun showMessage(text: String, success: Boolean) {
        session.value = LocationPackageSession.Message(text, success)
    }

}
