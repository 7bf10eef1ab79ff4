/*
 * Hosts the app's screen navigation. A saveable page-name string picks the screen that the
 * Scaffold renders, and local helper functions, back handlers and dialog buttons change that
 * string. Mileage state from MileageViewModel feeds the vehicle form and the operation dialogs,
 * while the other view models receive screen callbacks along with the current context. Back
 * presses reach exactly one of two BackHandlers, and outside reading routes
 * NavigationProtectionManager decides whether to close a page, ask before discarding, or leave.
 * Dialogs composed after the Scaffold react to the mileage operation, a pending discard, a pending
 * import and a startup message; the caller owns the last two and clears them through its
 * callbacks.
 */
package uk.co.drameren.towertrailmc.ui

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import uk.co.drameren.towertrailmc.domain.export.ExportDelivery
import uk.co.drameren.towertrailmc.domain.export.ExportRequest
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.ui.export.ExportViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageOperation
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.screens.MileageEntryEmptyStateScreen
import uk.co.drameren.towertrailmc.ui.screens.VehicleFormScreen

/**
 * Navigation state lives here rather than in a view model, so every page change is a write to one
 * of the rememberSaveable variables below, followed by recomposition.
 */
@Composable
fun TowerTrailApp(
    mileageViewModel: MileageViewModel,
    activityVm: ActivityViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    exportViewModel: ExportViewModel,
    startupMessage: String?,
    pendingImport: PendingPackage?,
    onOpenSetup: () -> Unit,
    onDismissStartupMessage: () -> Unit,
    onConfirmPendingImport: () -> Unit,
    onDiscardPendingImport: () -> Unit
) {
    // Reading state through the delegate subscribes this composable, so every uiState emission
    // recomposes the page switch and the operation dialogs.
    val state by mileageViewModel.uiState.collectAsState()
    // Pages are stored as plain strings, with AppRoute and MileagePage names written via .name, so
    // rememberSaveable can put them in the saved instance state without a custom saver.
    var pageName by rememberSaveable { mutableStateOf("ROOT") }
    var routeName by rememberSaveable { mutableStateOf<String?>(null) }
    var settingsEntryAfterDirty by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedVehicleId by rememberSaveable { mutableStateOf<String?>(null) }
    // Passed to protectionManager.backAction, so a back press from a new-vehicle form can depend
    // on where that form was opened from, for example MILEAGE from the root screen or
    // VEHICLE_DETAILS from the vehicle list.
    var newVehicleOrigin by rememberSaveable { mutableStateOf("ROOT") }
    var formReturnPage by rememberSaveable { mutableStateOf("ROOT") }
    // Updated only through the form's onDirtyChange callback. It is reset to false whenever a form
    // opens, a discard is confirmed or the root state is restored.
    var formHasChanges by rememberSaveable { mutableStateOf(false) }
    var showDiscardDialog by rememberSaveable { mutableStateOf(false) }
    var pendingDiscardRoute by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedReadingId by rememberSaveable { mutableStateOf<String?>(null) }
    var readingReturnPage by rememberSaveable { mutableStateOf("ROOT") }
    // Kept with remember, not rememberSaveable, so it survives recomposition but is not restored
    // alongside the saved page strings.
    val protectionManager = remember { NavigationProtectionManager() }
    val context = LocalContext.current

    // Opens an empty vehicle form, remembering the route it was opened from
    fun openNewVehicle(origin: AppRoute) {
        // Clearing first stops an Error left over from an earlier save from appearing as
        // saveMessage on the fresh form.
        mileageViewModel.clearOperation()
        newVehicleOrigin = origin.name
        routeName = null
        // A null id makes the form render with no vehicle and makes onSave call createVehicle
        // instead of updateVehicle.
        selectedVehicleId = null
        formHasChanges = false
        pageName = "VEHICLE"
    }

    // Opens the form of an existing vehicle, returning to the given page afterwards
    fun openVehicleDetails(id: String, returnPage: MileagePage) {
        // Cleared for the same reason as in openNewVehicle, so the details form does not open with
        // an old save error or a stale Saving flag.
        mileageViewModel.clearOperation()
        selectedVehicleId = id
        formReturnPage = returnPage.name
        formHasChanges = false
        pageName = "VEHICLE"
    }

    // This handler and the one below use complementary conditions, so for any pageName exactly one
    // of them is enabled.
    BackHandler(enabled = isReadingRoute(pageName)) {
        exitReadingEntryRoute()
    }

    // With settingsEntryAfterDirty null, a back press at the root closes the activity; if the
    // context is not an Activity, the safe cast makes it do nothing. Otherwise the page state is
    // reset to the root values and the flag is cleared, so the next root back press exits.
    fun handleRootBack() {
        if (settingsEntryAfterDirty == null) {
            (context as? Activity)?.finish()
        } else {
            pageName = "ROOT"
            newVehicleOrigin = "ROOT"
            formHasChanges = false
            settingsEntryAfterDirty = null
            selectedReadingId = null
            readingReturnPage = "ROOT"
        }
    }

    // This handler is enabled outside reading routes and is registered after the reading-route handler.
    BackHandler(enabled = !isReadingRoute(pageName)) {
        // The manager decides from the current page and the new-vehicle origin. A protected route
        // is not entered directly: it is stored, and the discard dialog navigates to it only when
        // Discard is pressed.
        when (val action = protectionManager.backAction(pageName, newVehicleOrigin)) {
            is BackAction.ConfirmProtectedNavigation -> {
                pendingDiscardRoute = action.route
                showDiscardDialog = true
            }
            is BackAction.CloseRoute -> pageName = action.route
            BackAction.ExitApp -> handleRootBack()
        }
    }

    Scaffold { padding ->
        Box(modifier = Modifier.padding(padding)) {
            // Each branch passes only callbacks into its screen. Whatever a screen does then comes
            // back through a view model call or a write to pageName.
            when (pageName) {
                "ROOT" -> MileageEntryEmptyStateScreen(
                    hasVehicles = state.snapshot.vehicles.isNotEmpty(),
                    onEnterDetails = { openNewVehicle(AppRoute.MILEAGE) },
                    onOpenReadings = { pageName = "VEHICLES" }
                )
                // A null selectedVehicleId is a new vehicle; otherwise the form edits that vehicle
                // with its OPENING reading.
                "VEHICLE" -> VehicleFormScreen(
                    vehicle = state.snapshot.vehicles.firstOrNull { it.vehicleId == selectedVehicleId },
                    baselineReading = state.snapshot.readings.firstOrNull {
                        it.vehicleId == selectedVehicleId && it.kind == ReadingKind.OPENING
                    },
                    currentDate = mileageViewModel.currentAccountingDate(),
                    saving = state.operation is MileageOperation.Saving,
                    saveMessage = (state.operation as? MileageOperation.Error)?.message,
                    onSave = { input ->
                        selectedVehicleId?.let { mileageViewModel.updateVehicle(it, input) }
                            ?: mileageViewModel.createVehicle(input)
                    },
                    onDirtyChange = { changed -> formHasChanges = changed }
                )
                "EXPORT" -> ExportScreen(
                    onRequest = { request: ExportRequest, delivery: ExportDelivery ->
                        exportViewModel.request(context, request, delivery)
                    },
                    onConfirmProceed = { exportViewModel.confirmProceed(context) },
                    onSave = { uri: Uri? -> exportViewModel.save(context, uri) }
                )
                "VEHICLES" -> VehiclesScreen(
                    onAddVehicle = { openNewVehicle(AppRoute.VEHICLE_DETAILS) },
                    onOpenVehicle = { id -> openVehicleDetails(id, MileagePage.ROOT) }
                )
                "ACTIVITY" -> {
                    // Collected inside the branch, so the activity history is only observed while
                    // the ACTIVITY page is on screen.
                    val history by activityVm.uiState.collectAsState()
                    ActivityScreen(state = history)
                }
                "LOCATION_PACKAGES" -> {
                    // The initial empty list is what the package screen shows until
                    // locationReferences first emits.
                    val references by mileageViewModel.locationReferences.collectAsState(initial = emptyList())
                    LocationPackagesScreen(
                        references = references,
                        onSelectPackage = { uri: Uri -> locationPackagesViewModel.selectPackage(context, uri) }
                    )
                }
                "PROVISIONING" -> ProvisioningScreen(
                    onSelectPersonalPackage = { uri: Uri -> provisioningViewModel.selectPersonalPackage(context, uri) },
                    onSaveExport = { uri: Uri -> provisioningViewModel.saveExport(context, uri) }
                )
            }
        }
    }

    // Only three operation states raise a dialog here; Saving and Error are shown inside the
    // vehicle form through its saving and saveMessage arguments. Every Cancel and outside-tap
    // calls clearOperation, which removes the dialog on the next emission.
    when (val operation = state.operation) {
        is MileageOperation.Failed -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            confirmButton = {
                TextButton(onClick = mileageViewModel::retryOperation) { Text("Retry") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            }
        )
        is MileageOperation.DuplicateClosingReading -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            confirmButton = {
                TextButton(onClick = {
                    selectedReadingId = operation.existingReadingId
                    readingReturnPage = "TIMELINE"
                    pageName = "READING"
                    mileageViewModel.clearOperation()
                }) { Text("View existing") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            }
        )
        is MileageOperation.ConfirmationRequired -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            text = { Text(operation.message) },
            confirmButton = {
                TextButton(onClick = mileageViewModel::confirmOperation) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            }
        )
        else -> Unit
    }

    // Cancel and outside-tap both clear pendingDiscardRoute and leave the page unchanged. Discard
    // moves to the stored route and resets formHasChanges, so the abandoned edits no longer count
    // as unsaved.
    if (showDiscardDialog) {
        AlertDialog(
            onDismissRequest = {
                showDiscardDialog = false
                pendingDiscardRoute = null
            },
            text = { Text("Discard unsaved changes?") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDiscardRoute?.let { pageName = it }
                    formHasChanges = false
                    showDiscardDialog = false
                    pendingDiscardRoute = null
                }) { Text("Discard") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDiscardDialog = false
                    pendingDiscardRoute = null
                }) { Text("Cancel") }
            }
        )
    }

    // The caller owns pendingImport and must set it back to null in its confirm or discard
    // callback, or the dialog stays up.
    if (pendingImport != null) {
        ImportConfirmDialog(
            pendingImport = pendingImport,
            onConfirm = onConfirmPendingImport,
            onDiscard = onDiscardPendingImport
        )
    }

    // The dialog shows for as long as the caller keeps startupMessage non-null; both OK and an
    // outside tap only call onDismissStartupMessage.
    if (startupMessage != null) {
        AlertDialog(
            onDismissRequest = onDismissStartupMessage,
            text = { Text(startupMessage) },
            confirmButton = {
                TextButton(onClick = onDismissStartupMessage) { Text("OK") }
            }
        )
    }
}
