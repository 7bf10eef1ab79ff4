/*
 * Runs an export from request to delivery: the repository prepares an artifact, which may first
 * need a user confirmation and a second preparation call. The artifact is then either held in the
 * UI state for saving to a user-chosen document or written to a cache file and offered through the
 * share sheet. The pending request and delivery choice are kept across the confirmation step and
 * cleared once preparation fails, is ready or is cancelled. Most outcomes replace the whole
 * ExportUiState, so earlier messages, errors and pending artifacts are dropped.
 */
package uk.co.drameren.towertrailmc.ui.export

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository
import uk.co.drameren.towertrailmc.domain.export.ExportArtifact
import uk.co.drameren.towertrailmc.domain.export.ExportDelivery
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportRequest

class ExportViewModel(
    private val repository: TowerTrailExportRepository,
) : ViewModel() {
    /**
     * Outcome transitions build a fresh ExportUiState rather than copying, so only the new
     * outcome's field is set.
     */
    private val mutableState = MutableStateFlow(ExportUiState())
    /**
     * Kept only so confirmProceed can repeat the same preparation after the user agrees.
     */
    private var pendingRequest: ExportRequest? = null
    /**
     * Read when preparation is Ready to choose between saving and sharing; it is not passed to the
     * repository.
     */
    private var pendingDelivery: ExportDelivery? = null

    val uiState: StateFlow<ExportUiState> = mutableState.asStateFlow()
    val selection = ExportSelection()

    fun request(
        context: Context,
        request: ExportRequest,
        delivery: ExportDelivery,
    ) {
        // A second request while one is working is ignored, so it cannot overwrite the pending
        // request and delivery mid-preparation.
        if (mutableState.value.isWorking) return
        pendingRequest = request
        pendingDelivery = delivery
        mutableState.value = ExportUiState(isWorking = true)
        viewModelScope.launch {
            handlePreparation(context, repository.prepare(request))
        }
    }

    fun confirmProceed(context: Context) {
        // Only acts while a confirmation is shown; after cancelConfirmation the pending request is
        // null and the call does nothing.
        if (mutableState.value.confirmationMessage == null) return
        val request = pendingRequest ?: return
        mutableState.value =
            mutableState.value.copy(isWorking = true, error = null, confirmationMessage = null)
        viewModelScope.launch {
            // Repeats the stored request with explicit flag arguments; pendingDelivery still holds
            // the choice from the original request call.
            handlePreparation(context, repository.prepare(request, false, true))
        }
    }

    fun cancelConfirmation() {
        pendingRequest = null
        pendingDelivery = null
        mutableState.value = ExportUiState(message = "Export cancelled. Existing data was not changed.")
    }

    fun markSavePickerLaunched() {
        mutableState.value = mutableState.value.copy(savePickerLaunched = true)
    }

    fun save(
        context: Context,
        uri: Uri?,
    ) {
        // A null uri means no document was chosen, which is reported as a cancellation and drops
        // the pending artifact.
        val artifact = mutableState.value.pendingSave
        if (artifact == null || uri == null) {
            mutableState.value =
                ExportUiState(message = "Export cancelled. Existing data was not changed.")
            return
        }
        mutableState.value = mutableState.value.copy(isWorking = true, error = null)
        viewModelScope.launch {
            val result =
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Mode "wt" truncates the document, so a shorter export does not leave old
                        // trailing bytes; a null stream becomes a failure through error().
                        context.contentResolver
                            .openOutputStream(uri, "wt")
                            ?.use { output -> output.write(artifact.bytes) }
                            ?: error("The selected document could not be opened.")
                    }
                }
            result.fold(
                onSuccess = {
                    mutableState.value =
                        ExportUiState(message = "${artifact.fileName} was saved.")
                },
                onFailure = { error ->
                    mutableState.value =
                        ExportUiState(error = error.message ?: "The export could not be saved.")
                },
            )
        }
    }

    fun clearMessage() {
        mutableState.value = mutableState.value.copy(error = null, message = null)
    }

    private suspend fun handlePreparation(
        context: Context,
        preparation: ExportPreparation,
    ) {
        when (preparation) {
            is ExportPreparation.ConfirmationRequired -> {
                mutableState.value = ExportUiState(confirmationMessage = preparation.message)
            }
            is ExportPreparation.Failure -> {
                pendingRequest = null
                pendingDelivery = null
                mutableState.value = ExportUiState(error = preparation.message)
            }
            is ExportPreparation.Ready -> {
                // Captured before clearing, because both pending fields are reset whatever the
                // delivery turns out to be.
                val delivery = pendingDelivery
                pendingRequest = null
                pendingDelivery = null
                when (delivery) {
                    ExportDelivery.SAVE ->
                        mutableState.value = ExportUiState(pendingSave = preparation.artifact)
                    ExportDelivery.SHARE -> share(context, preparation.artifact)
                    // Happens when the pending fields were already cleared before this Ready
                    // result was handled.
                    null -> mutableState.value = ExportUiState(error = "The export destination was lost.")
                }
            }
        }
    }

    private suspend fun share(
        context: Context,
        artifact: ExportArtifact,
    ) {
        try {
            val shareFile =
                withContext(Dispatchers.IO) {
                    // Files go under cacheDir/export-share, and the FileProvider authority below
                    // must cover that path for getUriForFile to succeed.
                    File(context.cacheDir, "export-share").writeShareFile(
                        fileName = artifact.fileName,
                        bytes = artifact.bytes,
                    )
                }
            val uri =
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.export-files",
                    shareFile,
                )
            val intent =
                Intent(Intent.ACTION_SEND).apply {
                    type = artifact.mimeType
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The ClipData and read-grant flag let the chosen receiving app open the
                    // content uri without broader file access.
                    clipData = ClipData.newUri(context.contentResolver, artifact.fileName, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            context.startActivity(Intent.createChooser(intent, "Share TowerTrail export"))
            mutableState.value = ExportUiState(message = "The Android share screen opened.")
        } catch (exception: CancellationException) {
            // Coroutine cancellation must keep propagating.
            throw exception
        } catch (exception: Exception) {
            // Also catches the IllegalArgumentException or IllegalStateException thrown by
            // writeShareFile's require and check calls.
            mutableState.value =
                ExportUiState(error = exception.message ?: "The export could not be shared.")
        }
    }
}

internal fun File.writeShareFile(fileName: String, bytes: ByteArray): File {
    // Rejects blank, dot and path-separator names so the file cannot land outside its own
    // directory.
    require(fileName.isNotBlank() && fileName != "." && fileName != ".." && '/' !in fileName && '\\' !in fileName)
    check(isDirectory || mkdirs()) { "Could not open the export cache." }
    // Remove cached exports older than one day.
    val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
    // A null listing is skipped; for example with now at 90,000,000 ms the cutoff is 3,600,000 ms,
    // and only entries modified before that are deleted.
    listFiles()
        ?.filter { it.lastModified() < cutoff }
        ?.forEach(File::deleteRecursively)
    // Every export gets its own UUID directory.
    val grantedDirectory = File(this, UUID.randomUUID().toString())
    // mkdir returns false if the directory already exists or cannot be created, and either case
    // aborts the export.
    check(grantedDirectory.mkdir()) { "Could not create the export cache." }
    // Returns the written file inside the new directory for the caller to turn into a shareable
    // uri.
    return File(grantedDirectory, fileName).apply { writeBytes(bytes) }
}
