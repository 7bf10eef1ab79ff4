/*
 * Lets the user edit personal locations and move a passphrase-protected Personal database into and
 * out of the app. Each multi-step flow is tracked in importSession. Import goes Reading, then
 * AwaitingPassphrase, then Preview, and then either installs at once or passes through two
 * replacement warnings. Export goes AwaitingExportCode, Exporting, AwaitingExportDestination and
 * Exporting again, and may return to the final warning. Secret material is held between steps in
 * the four pending fields, which clearImport and clearExport zero and null. uiState merges the
 * repository's personal database and editable locations with the session for the screen.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationRepository
import uk.co.drameren.towertrailmc.data.activity.DatasetInstallResult
import uk.co.drameren.towertrailmc.data.activity.PersonalImportRelationship
import uk.co.drameren.towertrailmc.provisioning.EvidenceClass
import uk.co.drameren.towertrailmc.provisioning.LocationPackageFailure
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalDecodeResult
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackage
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackageCodec
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

/**
 * beforeLocationMutation runs before every save, delete and install; if it throws, that mutation
 * is not attempted. By default it does nothing.
 */
class ProvisioningViewModel(internal val locationRepository: ActivityLocationRepository, private val beforeLocationMutation: suspend () -> Unit = {}) : ViewModel() {
    // Most public methods first check this value's subtype and return silently on a mismatch, so
    // calls from an outdated screen are ignored.
    internal val importSession = MutableStateFlow<ImportSession>(ImportSession.Idle)
    // Holds the encoded export between security-code entry and the choice of destination.
    private var pendingExportBytes: ByteArray? = null
    // This is the same array the caller passed as the first code, kept so saveExport can decode
    // the written file; filling it also wipes the caller's array.
    private var pendingExportCode: CharArray? = null
    // Raw file bytes, kept from file selection until a passphrase arrives.
    private var pendingImportBytes: ByteArray? = null
    // Decoded package, kept from preview until installPending hands it to the repository.
    private var pendingPackage: ProtectedPersonalPackage? = null
    // combine emits only once all three sources have emitted, so until then the default
    // ProvisioningUiState() is shown. WhileSubscribed(5_000) keeps the upstream flows running for
    // five seconds after the last collector leaves.
    val uiState: StateFlow<ProvisioningUiState> = combine(locationRepository.observePersonalDatabase(), importSession, locationRepository.observeEditableLocations()) { personal, session, editable ->
        ProvisioningUiState(personal, session, editable, true)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProvisioningUiState())

    // result receives null on success, or a message on failure; confirmHome and allowDuplicate are
    // passed to the repository unchanged.
    fun saveLocation(row: ProtectedPersonalRow, confirmHome: Boolean, allowDuplicate: Boolean, result: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                beforeLocationMutation()
                locationRepository.savePersonalLocation(row, confirmHome, allowDuplicate)
                result(null)
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a cancelled scope is not reported to the user
                // as a failed save.
                throw exception
            } catch (exception: Exception) {
                // The fixed text is used only when the exception has no message.
                result(exception.message ?: "Location could not be saved. Existing data was preserved.")
            }
        }
    }

    // Follows the same pattern as saveLocation: the hook runs first, null means success, and
    // cancellation is rethrown.
    fun deleteLocation(id: String, result: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                beforeLocationMutation()
                locationRepository.deletePersonalLocation(id)
                result(null)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                result(exception.message ?: "Location could not be deleted.")
            }
        }
    }

    fun selectPersonalPackage(context: Context, uri: Uri) {
        // Leftover bytes or a package from an earlier selection are wiped before the new file is
        // read.
        clearImport()
        importSession.value = ImportSession.Reading
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // File name and contents are read on the IO dispatcher; the fallback name is
                    // used when no display name is available.
                    val fileName = context.contentResolver.packageDisplayName(uri, "Selected Personal database")
                    // MAX_PACKAGE_BYTES is passed as the size limit for the read.
                    fileName to context.contentResolver.readPackageBytes(uri, ProtectedPersonalPackageCodec.MAX_PACKAGE_BYTES)
                }
            }.onSuccess { (fileName, bytes) ->
                if (!ProtectedPersonalPackageCodec.isProtectedPersonalPackage(bytes)) {
                    // Bytes that fail the format check are zeroed before the failure message is
                    // shown.
                    bytes.fill(0); showFailure("This is not a supported protected Personal database.")
                } else {
                    // These bytes are kept unzeroed because submitPassphrase still needs them.
                    pendingImportBytes = bytes
                    importSession.value = ImportSession.AwaitingPassphrase(fileName)
                }
            }.onFailure { showFailure("The selected Personal database could not be read.") }
        }
    }

    fun submitPassphrase(passphrase: CharArray) {
        // Outside AwaitingPassphrase the call is ignored, but the passphrase array is still wiped.
        val session = importSession.value as? ImportSession.AwaitingPassphrase ?: run { passphrase.fill('\u0000'); return }
        val bytes = pendingImportBytes
        if (bytes == null) { passphrase.fill('\u0000'); showFailure("The selected Personal database is no longer available."); return }
        // Ownership of the array moves to the local bytes, so a second submit finds neither bytes
        // nor the AwaitingPassphrase state.
        pendingImportBytes = null
        importSession.value = ImportSession.Reading
        viewModelScope.launch {
            val result = try { withContext(Dispatchers.Default) { ProtectedPersonalPackageCodec.decodeProtected(bytes, passphrase) } }
            finally { passphrase.fill('\u0000'); bytes.fill(0) }
            val package_ = when (result) {
                is ProtectedPersonalDecodeResult.Failure -> {
                    // An authentication failure gets its own message; every other decode failure
                    // is reported as invalid or corrupt.
                    showFailure(if (result.reason == LocationPackageFailure.AUTHENTICATION_FAILED) "The security code is incorrect, or the file has been altered." else "The protected Personal database is invalid or corrupt.")
                    return@launch
                }
                is ProtectedPersonalDecodeResult.Success -> result.personalPackage
            }
            // The package is stored before classification so that a later install can pick it up.
            pendingPackage = package_
            val relationship = locationRepository.classifyPersonalImport(package_)
            // Manifest counts are shown next to counts recomputed from the rows. For example, rows
            // with 3 WORK, 2 PERSONAL and 1 NONE evidence give 3, 2 and 1.
            importSession.value = ImportSession.Preview(session.fileName, package_.manifest.datasetId, package_.manifest.packageVersion, package_.manifest.schemaVersion, package_.manifest.rowCount, package_.manifest.homeCount, package_.manifest.personalCount, package_.rows.count { it.evidenceClass == EvidenceClass.WORK }, package_.rows.count { it.evidenceClass == EvidenceClass.PERSONAL }, package_.rows.count { it.evidenceClass == EvidenceClass.NONE }, relationship)
        }
    }

    // Acts only on a Preview, and routes by the repository's classification.
    fun confirmImport() {
        val preview = importSession.value as? ImportSession.Preview ?: return
        when (preview.relationship) {
            // The repository is not touched here; the pending package stays until another import,
            // cancelImport or onCleared clears it.
            PersonalImportRelationship.ALREADY_INSTALLED -> showMessage("This exact Personal database is already installed.", success = true)
            PersonalImportRelationship.VERSION_CONFLICT -> showFailure("This version conflicts with the installed Personal database.")
            // A new database installs at once, and confirmedReplacement is false because the state
            // is still Preview.
            PersonalImportRelationship.NEW -> installPending()
            // Replacing, updating or downgrading needs two confirmations before installPending can
            // run.
            PersonalImportRelationship.REPLACEMENT, PersonalImportRelationship.UPDATE, PersonalImportRelationship.DOWNGRADE ->
                importSession.value = ImportSession.FirstReplacementWarning
        }
    }

    fun confirmFirstReplacementWarning() {
        // false records that no verified export has been made yet.
        if (importSession.value is ImportSession.FirstReplacementWarning) importSession.value = ImportSession.FinalReplacementWarning(false)
    }

    fun requestExport(returnToReplacement: Boolean = false) {
        // Reads the current uiState snapshot; with no personal database there is nothing to
        // export.
        if (uiState.value.personalDatabase == null) { showFailure("There is no Personal database to export."); return }
        // The export may only return to the replacement flow when it was started from the final
        // warning.
        if (returnToReplacement && importSession.value !is ImportSession.FinalReplacementWarning) return
        clearExport()
        importSession.value = ImportSession.AwaitingExportCode(returnToReplacement)
    }

    fun submitExportCodes(first: CharArray, second: CharArray) {
        val session = importSession.value as? ImportSession.AwaitingExportCode ?: run { first.fill('\u0000'); second.fill('\u0000'); return }
        // Mismatched or short codes keep the same session and show the error in it, so the user
        // can try again.
        if (!first.contentEquals(second)) { first.fill('\u0000'); second.fill('\u0000'); importSession.value = session.copy(error = "The two security codes do not match."); return }
        if (first.size < ProtectedPersonalPackageCodec.MIN_SECURITY_CODE_LENGTH) { first.fill('\u0000'); second.fill('\u0000'); importSession.value = session.copy(error = "Use at least 12 characters."); return }
        // Only the second copy is wiped here; first is still needed for encoding, verifying and,
        // later, saveExport.
        second.fill('\u0000')
        importSession.value = ImportSession.Exporting
        viewModelScope.launch {
            runCatching {
                // error() throws inside runCatching and so ends on the onFailure path.
                val package_ = locationRepository.personalDatabaseForExport() ?: error("No Personal database")
                val bytes = withContext(Dispatchers.Default) { ProtectedPersonalPackageCodec.encodeProtected(package_, first) }
                // Decode the freshly encoded package to make sure it round-trips before offering it for saving.
                val verified = withContext(Dispatchers.Default) { ProtectedPersonalPackageCodec.decodeProtected(bytes, first) }
                // The round trip must give back the same datasetId and rowsSha256 as the source
                // manifest, or check throws.
                check(verified is ProtectedPersonalDecodeResult.Success && verified.personalPackage.manifest.datasetId == package_.manifest.datasetId && verified.personalPackage.manifest.rowsSha256 == package_.manifest.rowsSha256) { "Check failed." }
                bytes to package_.manifest.packageVersion
            }.onSuccess { (bytes, version) ->
                pendingExportBytes = bytes
                // Ownership of first passes to pendingExportCode, which clearExport wipes later.
                pendingExportCode = first
                // Suggests a file name built from the package version; for version 7 this is
                // my-locations-v7.ttpersonal.
                importSession.value = ImportSession.AwaitingExportDestination("my-locations-v${version}.ttpersonal", session.returnToReplacement)
            }.onFailure {
                // On failure the code is wiped at once, since nothing will keep it.
                first.fill('\u0000')
                importSession.value = session.copy(error = "The Personal database export could not be prepared.")
            }
        }
    }

    fun saveExport(context: Context, uri: Uri) {
        val session = importSession.value as? ImportSession.AwaitingExportDestination ?: return
        // The export bytes and the code must both still be present, or the call does nothing.
        val bytes = pendingExportBytes ?: return
        val code = pendingExportCode ?: return
        importSession.value = ImportSession.Exporting
        viewModelScope.launch {
            val saved = runCatching {
                withContext(Dispatchers.IO) {
                    // Mode "wt" truncates the document, so a longer earlier file cannot leave
                    // trailing bytes. A null stream is turned into an error.
                    context.contentResolver.openOutputStream(uri, "wt")?.use { stream -> stream.write(bytes); stream.flush() } ?: error("Document could not be written")
                    // Read the written document back and verify it matches the current Personal database.
                    val savedBytes = context.contentResolver.readPackageBytes(uri, ProtectedPersonalPackageCodec.MAX_PACKAGE_BYTES)
                    // The bytes read back are zeroed in finally, even when the check throws.
                    try {
                        val decoded = ProtectedPersonalPackageCodec.decodeProtected(savedBytes, code)
                        check(decoded is ProtectedPersonalDecodeResult.Success)
                        // The comparison is against the repository's database now, so a change
                        // made since encoding fails verification.
                        val expected = locationRepository.personalDatabaseForExport()?.manifest ?: error("No Personal database")
                        check(decoded.personalPackage.manifest.datasetId == expected.datasetId && decoded.personalPackage.manifest.rowsSha256 == expected.rowsSha256) { "Check failed." }
                    } finally { savedBytes.fill(0) }
                }
            }
            // Wipes the export bytes and the code after both success and failure.
            clearExport()
            saved.onSuccess {
                // true records that a verified export exists before the replacement goes ahead.
                if (session.returnToReplacement) importSession.value = ImportSession.FinalReplacementWarning(true)
                else showMessage("The protected Personal database was exported and verified.", success = true)
            }
            saved.onFailure {
                // Any error while deleting the bad document is swallowed.
                runCatching { context.contentResolver.delete(uri, null, null) }
                // The message is shown inside the final warning, so the user can still replace or
                // cancel.
                if (session.returnToReplacement) importSession.value = ImportSession.FinalReplacementWarning(false, "The saved export could not be verified and was removed where possible.")
                else showFailure("The saved export could not be verified and was removed where possible.")
            }
        }
    }

    fun cancelExportCode() {
        // Returns to the final warning when the export came from it, and otherwise to Idle.
        val session = importSession.value as? ImportSession.AwaitingExportCode ?: return
        clearExport()
        importSession.value = if (session.returnToReplacement) ImportSession.FinalReplacementWarning(false) else ImportSession.Idle
    }

    fun cancelExportDestination() {
        // Behaves like cancelExportCode, but for the destination step.
        val session = importSession.value as? ImportSession.AwaitingExportDestination ?: return
        clearExport()
        importSession.value = if (session.returnToReplacement) ImportSession.FinalReplacementWarning(false) else ImportSession.Idle
    }

    // Installing from this state makes confirmedReplacement true inside installPending.
    fun replaceWithoutExport() { if (importSession.value is ImportSession.FinalReplacementWarning) installPending() }
    fun cancelImport() { clearImport(); clearExport(); importSession.value = ImportSession.Idle }
    fun dismissMessage() { if (importSession.value is ImportSession.Message) importSession.value = ImportSession.Idle }
    // Secrets are wiped when the ViewModel is destroyed.
    override fun onCleared() { clearImport(); clearExport() }

    private fun installPending() {
        val package_ = pendingPackage ?: return
        // Read before the state becomes Installing, because after that line this test would always
        // be false.
        val confirmedReplacement = importSession.value is ImportSession.FinalReplacementWarning
        importSession.value = ImportSession.Installing
        viewModelScope.launch {
            try {
                beforeLocationMutation()
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                // If the hook fails, the replacement is skipped so existing locations stay
                // untouched.
                showFailure("Could not preserve historical location details. No locations were replaced.")
                return@launch
            }
            // Every outcome clears the import state, so the package is never reused after one
            // attempt.
            when (val result = locationRepository.replaceProtectedPersonal(package_, confirmedReplacement)) {
                is DatasetInstallResult.Installed -> { clearImport(); showMessage("Personal locations are ready (${result.metadata.rowCount} rows).", success = true) }
                DatasetInstallResult.AlreadyInstalled -> { clearImport(); showMessage("This exact Personal database is already installed.", success = true) }
                DatasetInstallResult.DatasetConflict -> { clearImport(); showFailure("This version conflicts with the installed Personal database.") }
                is DatasetInstallResult.Invalid -> { clearImport(); showFailure(result.message) }
                is DatasetInstallResult.Failure -> { clearImport(); showFailure(result.message) }
            }
        }
    }

    private fun showFailure(message: String) { showMessage(message, success = false) }
    private fun showMessage(message: String, success: Boolean) {
        importSession.value = ImportSession.Message(message, success)
    }
    // Zeroes the raw import bytes and drops the decoded package.
    private fun clearImport() { pendingImportBytes?.fill(0); pendingImportBytes = null; pendingPackage = null }
    // Zeroes the export bytes and the code before nulling them.
    private fun clearExport() { pendingExportBytes?.fill(0); pendingExportBytes = null; pendingExportCode?.fill('\u0000'); pendingExportCode = null }
}
