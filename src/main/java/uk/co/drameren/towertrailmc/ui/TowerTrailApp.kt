/*
 * Hosts the whole app UI in one composable. It collects each view model's state, keeps navigation
 * as saveable route and page names plus selected ids, and draws a top bar with a home logo,
 * contextual help and a route menu. The body picks a screen by page first and by route only at
 * ROOT. Local helper functions change the navigation state, and requestBack and requestNavigate
 * put a discard dialog in front of any step that would lose unsaved form input. Two effects react
 * to new snapshots and finished operations, and dialogs for mileage operations, discarding and
 * personal setup are drawn over the content.
 */
package uk.co.drameren.towertrailmc.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.util.Locale
import uk.co.drameren.towertrailmc.R
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.developer.DeveloperToolsScreen
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.export.ExportViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageOperation
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.mileage.OperationKind
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.navigation.menuRoutes
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.screens.ActivityJourneyDetailScreen
import uk.co.drameren.towertrailmc.ui.screens.ActivityScreen
import uk.co.drameren.towertrailmc.ui.screens.ActivitySetupScreen
import uk.co.drameren.towertrailmc.ui.screens.ClosingReadingFormScreen
import uk.co.drameren.towertrailmc.ui.screens.CompactTrackingStatusControl
import uk.co.drameren.towertrailmc.ui.screens.ContextualHelpButton
import uk.co.drameren.towertrailmc.ui.screens.CopiedJourneyGpsScreen
import uk.co.drameren.towertrailmc.ui.screens.ExportScreen
import uk.co.drameren.towertrailmc.ui.screens.HelpScreen
import uk.co.drameren.towertrailmc.ui.screens.LocationPackagesScreen
import uk.co.drameren.towertrailmc.ui.screens.MileageEntryEmptyStateScreen
import uk.co.drameren.towertrailmc.ui.screens.MileageReportScreen
import uk.co.drameren.towertrailmc.ui.screens.MileageReportsScreen
import uk.co.drameren.towertrailmc.ui.screens.OdometerReadingsScreen
import uk.co.drameren.towertrailmc.ui.screens.PrivateLocationsProvisioningScreen
import uk.co.drameren.towertrailmc.ui.screens.ReviewScreen
import uk.co.drameren.towertrailmc.ui.screens.SettingsScreen
import uk.co.drameren.towertrailmc.ui.screens.VehicleDetailsListScreen
import uk.co.drameren.towertrailmc.ui.screens.VehicleFormScreen
import uk.co.drameren.towertrailmc.ui.screens.VehicleTimelineScreen
import uk.co.drameren.towertrailmc.ui.screens.pageHelp
import uk.co.drameren.towertrailmc.ui.screens.sharedVehicleSources
import uk.co.drameren.towertrailmc.ui.updates.UpdateScreen
import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel

// Holds the screen's state, resets navigation state and opens the nested activity and settings routes.
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("AssignedValueIsNeverRead")
@Composable
internal fun TowerTrailApp(
    mileageViewModel: MileageViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    activityViewModel: ActivityViewModel,
    exportViewModel: ExportViewModel,
    updateViewModel: UpdateViewModel,
    locationGeneratorViewModel: LocationGeneratorViewModel,
    onExitApp: () -> Unit,
) {
    // The context is read once per composition and used for the setup preferences and for the
    // export, provisioning, package and update calls that take a Context.
    val context = LocalContext.current
    // Each collected state triggers a recomposition when its flow emits, so every helper below
    // reads the latest values at the moment it runs.
    val mileageState by mileageViewModel.uiState.collectAsState()
    val provisioningState by provisioningViewModel.uiState.collectAsState()
    val locationPackagesState by locationPackagesViewModel.uiState.collectAsState()
    val tracking by activityViewModel.tracking.collectAsState()
    val exportState by exportViewModel.uiState.collectAsState()
    val updateState by updateViewModel.uiState.collectAsState()
    // Shows an empty list until loadLocations returns the references.
    val locationChoices by mileageViewModel.locationChoices.collectAsState()
    val locationsLoading by mileageViewModel.locationsLoading.collectAsState()
    val locationLoadError by mileageViewModel.locationLoadError.collectAsState()
    // The route is kept as an enum name string so rememberSaveable can store it across recreation.
    // It is turned back into an AppRoute below with valueOf, which throws for any string that is
    // not an AppRoute constant name.
    var routeName by rememberSaveable { mutableStateOf(AppRoute.MILEAGE.name) }
    // Every string written to pageName, such as "TIMELINE" or "REPORT", must exactly match a
    // MileagePage constant, because it is read back with MileagePage.valueOf on the next
    // recomposition.
    var pageName by rememberSaveable { mutableStateOf("ROOT") }
    // Selections are stored as ids rather than objects, so they can be saved. Null means nothing
    // is selected.
    var selectedVehicleId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedReadingId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedReportId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCopiedJourneyId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedActivityJourneyRunId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedActivityJourneyId by rememberSaveable { mutableStateOf<String?>(null) }
    // Decides where back from REPORT goes: true returns to the route root (the review list), false
    // returns to the REPORTS page. goBackImmediately resets it after use.
    var reportOpenedFromReview by rememberSaveable { mutableStateOf(false) }
    // The route restored when leaving the NEW_VEHICLE form. openNewVehicle records it and
    // goBackImmediately reads it.
    var newVehicleOrigin by rememberSaveable { mutableStateOf(AppRoute.MILEAGE.name) }
    // The page back returns to from VEHICLE_DETAILS. This is TIMELINE when the form was opened
    // from the timeline and ROOT when it was opened from the vehicle list.
    var formReturnPage by rememberSaveable { mutableStateOf("ROOT") }
    // The page back returns to from READING. It is set to "ROOT" from the odometer list, "REPORT"
    // from a report, and "TIMELINE" from the duplicate-reading dialog.
    var readingReturnPage by rememberSaveable { mutableStateOf("TIMELINE") }
    var menuExpanded by rememberSaveable { mutableStateOf(false) }
    // One flag shared by every form. Each form's onDirtyChange overwrites it, and every navigation
    // helper that changes page or route clears it.
    var formHasChanges by rememberSaveable { mutableStateOf(false) }
    var showDiscardDialog by rememberSaveable { mutableStateOf(false) }
    // Null means a confirmed discard goes back. A route name means a confirmed discard navigates
    // to that route.
    var pendingDiscardRoute by rememberSaveable { mutableStateOf<String?>(null) }
    // Incremented on every navigate call and passed to the timeline screen, so each top-level
    // navigation hands the timeline a value it has not seen before.
    var captureResetToken by rememberSaveable { mutableIntStateOf(0) }
    // Set only when the startup effect actually opens a timeline. Later snapshot emissions then
    // never redirect the user again.
    var appliedInitialMileageDestination by rememberSaveable { mutableStateOf(false) }
    // Together with nestedReturnPage, this is where back from the root of a route outside the menu
    // goes. The open helpers for setup, journeys and settings children set both values.
    var nestedReturnRoute by rememberSaveable { mutableStateOf("ACTIVITY") }
    var nestedReturnPage by rememberSaveable { mutableStateOf("ROOT") }
    // Derived again on each recomposition, so these values always match the saved strings.
    val currentRoute = AppRoute.valueOf(routeName)
    val currentPage = MileagePage.valueOf(pageName)
    // Routes outside the menu; back from their root returns to nestedReturnRoute.
    val nestedRoutes = remember { AppRoute.entries.filterNot { it.showInMenu }.toSet() }
    // Only the four forms report unsaved input through onDirtyChange.
    val hasUnsavedMileageInput = formHasChanges && currentPage in setOf(
        MileagePage.NEW_VEHICLE,
        MileagePage.VEHICLE_DETAILS,
        MileagePage.TIMELINE,
        MileagePage.READING,
    )
    // A private preferences file that, in this composable, holds only the "offered" flag for the
    // personal setup dialog.
    val setupPreferences = remember { context.getSharedPreferences("personal_setup", Context.MODE_PRIVATE) }
    // Function objects handed to the screens, built once per view model.
    val activityPermissionsChanged = remember(activityViewModel) { ActivityPermissionsChanged(activityViewModel) }
    val activityRefreshRegistration = remember(activityViewModel) { ActivityRefreshRegistration(activityViewModel) }
    val activityRefreshTrackingState = remember(activityViewModel) { ActivityRefreshTrackingState(activityViewModel) }
    val activitySetNotificationIndicatorEnabled =
        remember(activityViewModel) { ActivitySetNotificationIndicatorEnabled(activityViewModel) }
    val exportCancelConfirmation = remember(exportViewModel) { ExportCancelConfirmation(exportViewModel) }
    val exportClearMessage = remember(exportViewModel) { ExportClearMessage(exportViewModel) }
    val exportMarkSavePickerLaunched = remember(exportViewModel) { ExportMarkSavePickerLaunched(exportViewModel) }
    val locationPackagesConfirmInstall =
        remember(locationPackagesViewModel) { LocationPackagesConfirmInstall(locationPackagesViewModel) }
    val locationPackagesSubmitInstallationCode =
        remember(locationPackagesViewModel) { LocationPackagesSubmitInstallationCode(locationPackagesViewModel) }
    val mileageSaveReading = remember(mileageViewModel) { MileageSaveReading(mileageViewModel) }
    val updateCheck = remember(updateViewModel) { UpdateCheck(updateViewModel) }
    val updateDownload = remember(updateViewModel) { UpdateDownload(updateViewModel) }
    val updateEditAddress = remember(updateViewModel) { UpdateEditAddress(updateViewModel) }

    // Changes only the page, not the route, so the timeline shows inside whatever route is
    // current. For example, opened from ODOMETER_READINGS, the route stays ODOMETER_READINGS, and
    // back from the timeline then returns to that route's root instead of exiting the app.
    fun openTimeline(vehicleId: String) {
        selectedVehicleId = vehicleId
        pageName = "TIMELINE"
        mileageViewModel.selectVehicle(vehicleId)
    }

    // Switches to a top-level route, clearing all selections and pending operations.
    fun navigate(route: AppRoute) {
        // Leaving developer tools through any top-level navigation resets the generator, matching
        // what back from that route does.
        if (currentRoute == AppRoute.DEVELOPER_TOOLS) {
            locationGeneratorViewModel.reset()
        }
        // Bumped before the route changes, so the timeline shown after this navigation receives
        // the new token.
        captureResetToken += 1
        routeName = route.name
        pageName = "ROOT"
        selectedVehicleId = null
        selectedReadingId = null
        selectedReportId = null
        selectedCopiedJourneyId = null
        selectedActivityJourneyRunId = null
        selectedActivityJourneyId = null
        reportOpenedFromReview = false
        menuExpanded = false
        formHasChanges = false
        // Any pending save result, error or confirmation and any half-finished import is dropped,
        // so no dialog or message carries over into the new route.
        mileageViewModel.clearOperation()
        provisioningViewModel.cancelImport()
        locationPackagesViewModel.cancelImport()
        if (route == AppRoute.MILEAGE) {
            // When preferredActiveVehicleId gives no id, the route stays at its ROOT page and the
            // mileage empty-state screen is shown.
            preferredActiveVehicleId(mileageState.snapshot)?.let(::openTimeline)
        }
    }

    // The start route is MILEAGE: once the saved vehicles arrive, it opens the preferred vehicle's
    // timeline as navigate(MILEAGE) would, unless the user has already left the mileage root.
    LaunchedEffect(mileageState.snapshot) {
        // If preferredActiveVehicleId returns null, for example before any vehicle exists, the
        // flag stays false. The effect therefore tries again on the next snapshot emission, as
        // long as the user is still on the mileage root.
        if (!appliedInitialMileageDestination && currentRoute == AppRoute.MILEAGE && currentPage == MileagePage.ROOT) {
            preferredActiveVehicleId(mileageState.snapshot)?.let { vehicleId ->
                appliedInitialMileageDestination = true
                openTimeline(vehicleId)
            }
        }
    }

    // The default return route is the current route, and the current page is recorded too, so back
    // from setup restores the exact page. For example, from the mileage timeline, back returns to
    // MILEAGE with page TIMELINE.
    fun openActivitySetup(returnRoute: AppRoute = currentRoute) {
        nestedReturnRoute = returnRoute.name
        nestedReturnPage = currentPage.name
        routeName = "ACTIVITY_SETUP"
        pageName = "ROOT"
        menuExpanded = false
    }

    // Back from a journey detail always returns to the ACTIVITY root, whatever page was showing
    // before. Both ids must match a smart journey for the detail to render.
    fun openActivityJourney(runId: String, journeyId: String) {
        nestedReturnRoute = "ACTIVITY"
        nestedReturnPage = "ROOT"
        selectedActivityJourneyRunId = runId
        selectedActivityJourneyId = journeyId
        routeName = "ACTIVITY_JOURNEY"
        pageName = "ROOT"
    }

    // Children always return to the ROOT page of returnRoute. The return route is SETTINGS unless
    // a caller names another, as the Updates screen does with UPDATES.
    fun openSettingsChild(route: AppRoute, returnRoute: AppRoute = AppRoute.SETTINGS) {
        nestedReturnRoute = returnRoute.name
        nestedReturnPage = "ROOT"
        routeName = route.name
        pageName = "ROOT"
    }

    fun toggleTracking() {
        // The tracking value was read during the last recomposition, so the branch follows what
        // the UI showed when the control was pressed.
        if (tracking.expectedOn) {
            activityViewModel.stopTracking()
        } else {
            // Without activity recognition, tracking starts but the setup screen is offered as well.
            val needsSetup = !tracking.permissions.activityRecognitionGranted
            activityViewModel.startTracking()
            if (needsSetup && currentRoute != AppRoute.ACTIVITY_SETUP) {
                openActivitySetup()
            }
        }
    }

    // The route is set to the origin, so the form shows inside that route and back returns to its
    // ROOT page. Other selections, such as a selected report, are left as they were.
    fun openNewVehicle(origin: AppRoute) {
        newVehicleOrigin = origin.name
        routeName = origin.name
        pageName = "NEW_VEHICLE"
        selectedVehicleId = null
        formHasChanges = false
        mileageViewModel.clearOperation()
    }

    // The argument is the page that back returns to; the page opened is always VEHICLE_DETAILS.
    fun openVehicleDetails(vehicleId: String, returnPage: MileagePage) {
        // Clearing the operation and the dirty flag here means an earlier error message or dirty
        // state from another form does not appear in the new form.
        selectedVehicleId = vehicleId
        formReturnPage = returnPage.name
        pageName = "VEHICLE_DETAILS"
        formHasChanges = false
        mileageViewModel.clearOperation()
    }

    // When nextActiveVehicleId returns null, nothing changes. Otherwise the report and
    // copied-journey selections are cleared because they belong to the previous vehicle, while the
    // selected reading id is kept.
    fun cycleVehicle() {
        val vehicles = mileageState.snapshot.vehicles
        val next = nextActiveVehicleId(vehicles, selectedVehicleId)
        if (next != null) {
            selectedVehicleId = next
            selectedReportId = null
            selectedCopiedJourneyId = null
            mileageViewModel.selectVehicle(next)
        }
    }

    // A report is started by a closing reading on the timeline: the report and copied-journey
    // selections are cleared and the timeline is shown.
    fun startReport() {
        // The selected vehicle is kept, so the timeline opened here is the same vehicle's
        // timeline.
        selectedReportId = null
        selectedCopiedJourneyId = null
        pageName = "TIMELINE"
    }

    // Clears the operation and the dirty flag before moving, so the page left behind cannot leave
    // an error or unsaved state on the page that is shown next. Each page maps to a fixed parent,
    // apart from READING, VEHICLE_DETAILS and REPORT, whose parents were recorded when they were
    // opened.
    fun goBackImmediately() {
        mileageViewModel.clearOperation()
        formHasChanges = false
        when (currentPage) {
            MileagePage.NEW_VEHICLE -> {
                routeName = newVehicleOrigin
                pageName = "ROOT"
            }
            MileagePage.VEHICLE_DETAILS -> pageName = formReturnPage
            // On the MILEAGE route, back from the timeline calls onExitApp instead of showing the
            // mileage empty state. On any other route it returns to that route's root.
            MileagePage.TIMELINE -> if (currentRoute == AppRoute.MILEAGE) onExitApp() else pageName = "ROOT"
            MileagePage.REPORTS -> pageName = "TIMELINE"
            MileagePage.READING -> pageName = readingReturnPage
            MileagePage.REPORT -> {
                // For example, a report opened from REVIEW goes back to the review list at ROOT,
                // while one opened from the REPORTS page goes back to REPORTS.
                pageName = if (reportOpenedFromReview) "ROOT" else "REPORTS"
                reportOpenedFromReview = false
            }
            MileagePage.JOURNEY_GPS -> pageName = "REPORT"
            MileagePage.ROOT -> {
                // At the root of a menu route this branch does nothing. The BackHandler is
                // disabled there unless unsaved input exists, so the system handles back instead.
                if (currentRoute in nestedRoutes) {
                    // The private-location import is cancelled when leaving any route outside the
                    // menu. The location-package import is cancelled only when leaving
                    // LOCATION_PACKAGES.
                    provisioningViewModel.cancelImport()
                    if (currentRoute == AppRoute.LOCATION_PACKAGES) {
                        locationPackagesViewModel.cancelImport()
                    }
                    if (currentRoute == AppRoute.DEVELOPER_TOOLS) {
                        locationGeneratorViewModel.reset()
                    }
                    // Restores the place recorded by the open helper that entered this route.
                    routeName = nestedReturnRoute
                    pageName = nestedReturnPage
                    // Leaving Updates goes back to Settings next.
                    if (routeName == "UPDATES") {
                        nestedReturnRoute = "SETTINGS"
                    }
                    // Journey selections are cleared on every exit from a nested route, so a later
                    // visit to the journey route cannot show a stale journey.
                    selectedActivityJourneyRunId = null
                    selectedActivityJourneyId = null
                }
            }
        }
    }

    // Success names the write that finished: a new vehicle opens on its timeline, and a deleted
    // reading leaves the page that showed it.
    LaunchedEffect(mileageState.operation) {
        // Runs each time the operation value changes. Only Success is handled here; the other
        // states drive the dialogs and the form messages.
        val done = mileageState.operation as? MileageOperation.Success ?: return@LaunchedEffect
        when (done.kind) {
            // The operation is cleared before the timeline opens, so this Success is not handled
            // again.
            OperationKind.CREATE_VEHICLE -> {
                mileageViewModel.clearOperation()
                formHasChanges = false
                openTimeline(done.id)
            }
            // goBackImmediately also clears the operation. For a reading deleted from a report,
            // this returns to REPORT even though that report may no longer render.
            OperationKind.DELETE_READING -> goBackImmediately()
            else -> Unit
        }
    }

    // A null pending route marks this request as a back step for the discard dialog.
    fun requestBack() {
        if (hasUnsavedMileageInput) {
            pendingDiscardRoute = null
            showDiscardDialog = true
        } else {
            goBackImmediately()
        }
    }

    // The menu is closed before the dialog shows, so confirming or cancelling leaves the dropdown
    // closed.
    fun requestNavigate(route: AppRoute) {
        if (hasUnsavedMileageInput) {
            pendingDiscardRoute = route.name
            menuExpanded = false
            showDiscardDialog = true
        } else {
            navigate(route)
        }
    }

    // Read from preferences when this state is first created, so a recreated composable takes the
    // stored answer rather than offering setup again.
    var setupOffered by remember { mutableStateOf(setupPreferences.getBoolean("offered", false)) }

    // The preference is written first, through the core-ktx edit helper, and the in-memory flag is
    // then set so the dialog disappears at once.
    fun dismissSetup() {
        setupPreferences.edit { putBoolean("offered", true) }
        setupOffered = true
    }

    // A top-level root leaves back to the system, which closes the app; every other place goes
    // through requestBack.
    BackHandler(enabled = currentPage != MileagePage.ROOT || currentRoute in nestedRoutes || hasUnsavedMileageInput) {
        // requestBack either shows the discard dialog or steps back at once, depending on unsaved
        // input.
        requestBack()
    }

    // At a route root the bar shows the route's title; on any inner page it shows the page title.
    val appBarTitle = if (currentPage == MileagePage.ROOT) currentRoute.title else currentPage.title
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // Home logo button; tapping it requests navigation to the
                    // mileage route.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The home button does not navigate directly: requestNavigate decides
                        // what happens to unsaved mileage input.
                        // Tests find this button by the "home_logo" tag, so renaming the
                        // tag breaks those lookups.
                        IconButton(
                            onClick = { requestNavigate(AppRoute.MILEAGE) },
                            modifier = Modifier.testTag("home_logo"),
                        ) {
                            // The logo is drawn at 40dp inside the icon button, and its content
                            // description comes from string resources.
                            Image(
                                painter = painterResource(R.drawable.ic_tower_trail_logo),
                                contentDescription = stringResource(R.string.nav_back_to_root),
                                modifier = Modifier.size(40.dp),
                            )
                        }
                        // The title gets weight 1, so it takes the remaining width and pushes the
                        // help button to the end of the row.
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = appBarTitle,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        // Contextual help, shown on the root and timeline pages only.
                        if (currentPage == MileagePage.ROOT || currentPage == MileagePage.TIMELINE) {
                            // When pageHelp returns null for a route, no help button is drawn. The
                            // test tag uses a root-locale lowercase name, so SETTINGS gives
                            // "page_help_settings" on any device locale.
                            pageHelp(currentRoute)?.let { helpBody ->
                                ContextualHelpButton(
                                    title = currentRoute.title,
                                    body = helpBody,
                                    testTag = "page_help_${
                                        currentRoute.name.lowercase(Locale.ROOT)
                                    }",
                                )
                            }
                        }
                    }
                },
                actions = {
                    // Top bar actions: a menu button that opens a dropdown listing every menu
                    // route. The dropdown positions itself against this Box, so it opens from
                    // the menu button's top-start corner.
                    Box(contentAlignment = Alignment.TopStart) {
                        // Only sets the flag; the dropdown below reads it and opens.
                        IconButton(
                            onClick = { menuExpanded = true },
                            modifier = Modifier.testTag("menu_button"),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Menu,
                                contentDescription = "Open Menu",
                            )
                        }
                        // Reading menuExpanded here makes the menu show or hide whenever the
                        // state flips. Dismissal by an outside tap or back press only clears
                        // the flag.
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // One item per entry in menuRoutes, in that list's order.
                            menuRoutes.forEach { route ->
                                // The test tag comes from the route's name in lowercase, so a
                                // route named FOO gets the tag "menu_foo". Menu clicks go
                                // through requestNavigate rather than switching routes here.
                                DropdownMenuItem(
                                    text = {
                                        Text(route.title)
                                    },
                                    onClick = { requestNavigate(route) },
                                    modifier = Modifier.testTag("menu_${route.name.lowercase()}"),
                                )
                            }
                        }
                    }
                },
                // Grows beyond the 64dp minimum in proportion to the font scale.
                expandedHeight = maxOf(
                    64.dp,
                    56.dp *
                        LocalDensity.current.fontScale,
                ),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ),
            )
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The operation state is reduced to what every form needs: saving is true only while
            // Saving, and saveMessage is non-null only for Error.
            val snapshot = mileageState.snapshot
            val saving = mileageState.operation is MileageOperation.Saving
            val saveMessage = (mileageState.operation as? MileageOperation.Error)?.message
            // Each selection is looked up again in the latest snapshot on every recomposition. If
            // the id is null or the item has left the snapshot, the page that needs it renders
            // nothing.
            val selectedVehicle = snapshot.vehicles.firstOrNull { it.vehicleId == selectedVehicleId }
            // Any page other than ROOT takes priority over the route, whatever currentRoute is.
            // Routes only draw their own screen when the page is ROOT.
            when (currentPage) {
                // A null vehicle and baseline reading put the form in create mode, and its save
                // goes to createVehicle. Success then moves to the new vehicle's timeline through
                // the operation effect.
                MileagePage.NEW_VEHICLE -> VehicleFormScreen(
                    vehicle = null,
                    baselineReading = null,
                    currentDate = mileageViewModel.currentAccountingDate(),
                    saving = saving,
                    saveMessage = saveMessage,
                    onSave = mileageViewModel::createVehicle,
                    // This and the vehicle and reading forms all write the same single
                    // unsaved-changes flag. Whichever form reported last decides its value.
                    onDirtyChange = { changed -> formHasChanges = changed },
                )

                // If either the vehicle or its opening reading is missing from the snapshot, the
                // page is blank. Back still works, because BackHandler is enabled on every page
                // other than ROOT.
                MileagePage.VEHICLE_DETAILS -> {
                    // The form needs both the vehicle and its OPENING reading.
                    val opening = snapshot.readings.firstOrNull {
                        it.vehicleId == selectedVehicleId && it.kind == ReadingKind.OPENING
                    }
                    if (selectedVehicle != null && opening != null) {
                        VehicleFormScreen(
                            vehicle = selectedVehicle,
                            baselineReading = opening,
                            currentDate = mileageViewModel.currentAccountingDate(),
                            saving = saving,
                            saveMessage = saveMessage,
                            onSave = { input -> mileageViewModel.updateVehicle(selectedVehicle.vehicleId, input) },
                            onDirtyChange = { changed -> formHasChanges = changed },
                        )
                    }
                }

                // Only this vehicle's readings are passed, filtered again from the full snapshot
                // on each recomposition.
                MileagePage.TIMELINE -> if (selectedVehicle != null) {
                    VehicleTimelineScreen(
                        vehicle = selectedVehicle,
                        readings = snapshot.readings.filter { it.vehicleId == selectedVehicle.vehicleId },
                        previousCompletedDate = mileageViewModel.previousCompletedAccountingDate(),
                        saving = saving,
                        saveMessage = saveMessage,
                        onSaveReading = mileageSaveReading,
                        onEditVehicle = { openVehicleDetails(selectedVehicle.vehicleId, MileagePage.TIMELINE) },
                        // Page names are plain strings, so a misspelt name still compiles.
                        onOpenReports = { pageName = "REPORTS" },
                        multipleVehicles = snapshot.vehicles.count { it.isActive } > 1,
                        trackingAction = {
                            // A long press opens setup, which returns to the mileage timeline.
                            CompactTrackingStatusControl(
                                status = tracking,
                                onToggle = ::toggleTracking,
                                onOpenSetup = { openActivitySetup(AppRoute.MILEAGE) },
                            )
                        },
                        onDirtyChange = { changed -> formHasChanges = changed },
                        captureResetToken = captureResetToken,
                        onSwapVehicle = ::cycleVehicle,
                    )
                }

                // Readings and reports are both filtered to the selected vehicle. The
                // multiple-vehicle flag counts only active vehicles, so two vehicles with one
                // inactive give false.
                MileagePage.REPORTS -> if (selectedVehicle != null) {
                    MileageReportsScreen(
                        vehicle = selectedVehicle,
                        readings = snapshot.readings.filter { it.vehicleId == selectedVehicle.vehicleId },
                        reports = snapshot.reports.filter { it.vehicleId == selectedVehicle.vehicleId },
                        onOpenReport = { reportId ->
                            selectedReportId = reportId
                            pageName = "REPORT"
                        },
                        onStartReport = ::startReport,
                        multipleVehicles = snapshot.vehicles.count { it.isActive } > 1,
                        onSwapVehicle = ::cycleVehicle,
                    )
                }

                // The baseline reading is whichever snapshot reading has the selected id. If none
                // matches, the form receives null.
                MileagePage.READING -> if (selectedVehicle != null) {
                    ClosingReadingFormScreen(
                        vehicle = selectedVehicle,
                        baselineReading = snapshot.readings.firstOrNull { it.readingId == selectedReadingId },
                        currentDate = mileageViewModel.currentAccountingDate(),
                        saving = saving,
                        saveMessage = saveMessage,
                        onSave = mileageSaveReading,
                        onDirtyChange = { changed -> formHasChanges = changed },
                        onDelete = mileageViewModel::deleteClosingReading,
                    )
                }

                // When the report is missing, report?.previousReadingId and
                // report?.closingReadingId are null, so the two reading lookups match only a
                // reading whose id is null.
                MileagePage.REPORT -> {
                    val report = snapshot.reports.firstOrNull { it.mileageReportId == selectedReportId }
                    val opening = snapshot.readings.firstOrNull { it.readingId == report?.previousReadingId }
                    val closing = snapshot.readings.firstOrNull { it.readingId == report?.closingReadingId }
                    // The report page renders only when the vehicle, the report and both of its
                    // readings are present in the snapshot.
                    if (selectedVehicle != null && report != null && opening != null && closing != null) {
                        // The id is captured once, so the lambdas below call the view model with
                        // this report's id.
                        val reportId = report.mileageReportId
                        MileageReportScreen(
                            vehicle = selectedVehicle,
                            report = report,
                            opening = opening,
                            closing = closing,
                            activityState = snapshot.activityStates.firstOrNull { it.mileageReportId == reportId },
                            copiedJourneys = snapshot.copiedJourneys.filter { it.mileageReportId == reportId },
                            manualJourneys = snapshot.manualJourneys.filter { it.mileageReportId == reportId },
                            reviewCandidates = snapshot.activityReviewCandidates.filter { it.mileageReportId == reportId },
                            sharedSources = remember(snapshot.reports, snapshot.copiedJourneys) {
                                // Recomputed only when the reports or copied-journey lists change,
                                // instead of on every recomposition of the report page.
                                sharedVehicleSources(snapshot.reports, snapshot.copiedJourneys)
                            },
                            saving = saving,
                            saveMessage = saveMessage,
                            onEditClosingReading = {
                                selectedReadingId = closing.readingId
                                readingReturnPage = "REPORT"
                                pageName = "READING"
                            },
                            onDeleteClosingReading = { mileageViewModel.deleteClosingReading(closing.readingId) },
                            onCompareActivity = { mileageViewModel.compareActivityForReport(reportId) },
                            onRecheckJourneyTracker = { mileageViewModel.recheckJourneyTracker(reportId) },
                            onAcceptNewActivity = mileageViewModel::acceptNewActivity,
                            onDeclineNewActivity = mileageViewModel::declineNewActivity,
                            onUseRevisedActivity = mileageViewModel::useRevisedActivity,
                            onKeepHistoricalActivity = mileageViewModel::keepHistoricalActivity,
                            onSetCopiedJourneyIncluded = mileageViewModel::setCopiedJourneyIncluded,
                            onUpdateCopiedJourneyDetails = mileageViewModel::updateCopiedJourneyDetails,
                            onOpenCopiedJourney = { journeyId ->
                                selectedCopiedJourneyId = journeyId
                                pageName = "JOURNEY_GPS"
                            },
                            onSaveManualJourney = mileageViewModel::saveManualJourney,
                            onSetManualJourneyIncluded = mileageViewModel::setManualJourneyIncluded,
                            onDeleteManualJourney = mileageViewModel::deleteManualJourney,
                            locationChoices = locationChoices,
                            locationsLoading = locationsLoading,
                            locationLoadError = locationLoadError,
                            onLoadLocations = mileageViewModel::loadLocations,
                            onSaveEndpoint = mileageViewModel::saveEndpoint,
                        )
                    }
                }

                // Looks the journey up across all copied journeys by id alone. The page is blank
                // when no journey matches.
                MileagePage.JOURNEY_GPS ->
                    snapshot.copiedJourneys.firstOrNull { it.copiedJourneyId == selectedCopiedJourneyId }?.let {
                        CopiedJourneyGpsScreen(it)
                    }

                // Only reached on the ROOT page, so each branch here draws a route's main screen.
                MileagePage.ROOT -> when (currentRoute) {
                    // This empty state shows only when navigate or the startup effect found no
                    // preferred vehicle to open.
                    AppRoute.MILEAGE -> MileageEntryEmptyStateScreen(
                        hasVehicles = snapshot.vehicles.isNotEmpty(),
                        // MILEAGE is the fixed origin passed to openNewVehicle, whatever route the
                        // user started from.
                        onEnterDetails = { openNewVehicle(AppRoute.MILEAGE) },
                        onOpenReadings = { requestNavigate(AppRoute.ODOMETER_READINGS) },
                    )

                    // Selecting a vehicle goes through openTimeline, which keeps the route at
                    // ODOMETER_READINGS, so back from that timeline returns here.
                    AppRoute.ODOMETER_READINGS -> OdometerReadingsScreen(
                        vehicles = snapshot.vehicles,
                        readings = snapshot.readings,
                        onSelectVehicle = ::openTimeline,
                        // This is the reading path from the root page. It selects the vehicle,
                        // marks ROOT as the return page, drops unsaved-form state and clears any
                        // pending view-model operation.
                        onSelectReading = { vehicleId, readingId ->
                            selectedVehicleId = vehicleId
                            selectedReadingId = readingId
                            readingReturnPage = "ROOT"
                            pageName = "READING"
                            formHasChanges = false
                            mileageViewModel.clearOperation()
                        },
                    )

                    // The history flow is collected inside this branch only, so it is observed
                    // only while the Activity root is on screen.
                    AppRoute.ACTIVITY -> ActivityScreen(
                        activityState = activityViewModel.history.collectAsState().value,
                        tracking = tracking,
                        onForceRebuild = activityViewModel::forceRebuild,
                        onRefreshActivityState = activityRefreshTrackingState,
                        onToggleTracking = ::toggleTracking,
                        onOpenSetup = { openActivitySetup(AppRoute.ACTIVITY) },
                        onOpenJourney = ::openActivityJourney,
                    )

                    // Unlike opening from the reports list, this path also records the vehicle,
                    // sets the from-review flag and tells the view model which vehicle is
                    // selected.
                    AppRoute.REVIEW -> ReviewScreen(
                        snapshot = snapshot,
                        isChecking = saving,
                        onRefresh = mileageViewModel::compareAllReports,
                        onOpenReport = { vehicleId, reportId ->
                            selectedVehicleId = vehicleId
                            selectedReportId = reportId
                            reportOpenedFromReview = true
                            pageName = "REPORT"
                            mileageViewModel.selectVehicle(vehicleId)
                        },
                    )

                    // Vehicles opened from this list record ROOT as the return page, so back from
                    // their form returns to this list.
                    AppRoute.VEHICLE_DETAILS -> VehicleDetailsListScreen(
                        vehicles = snapshot.vehicles,
                        onAddVehicle = { openNewVehicle(AppRoute.VEHICLE_DETAILS) },
                        onOpenVehicle = { vehicleId -> openVehicleDetails(vehicleId, MileagePage.ROOT) },
                    )

                    // The installed version shown by the update state is passed in as the export's
                    // application version. Calls that need a Context are wrapped here so the
                    // screen never holds one.
                    AppRoute.EXPORT -> ExportScreen(
                        mileageSnapshot = snapshot,
                        exportState = exportState,
                        applicationVersion = updateState.installedVersion,
                        onRequest = { request, delivery -> exportViewModel.request(context, request, delivery) },
                        onConfirmProceed = { exportViewModel.confirmProceed(context) },
                        onCancelConfirmation = exportCancelConfirmation,
                        onSaveDestination = { uri -> exportViewModel.save(context, uri) },
                        onSavePickerLaunched = exportMarkSavePickerLaunched,
                        onClearMessage = exportClearMessage,
                        selection = exportViewModel.selection,
                    )

                    // Takes no state or callbacks.
                    AppRoute.HELP -> HelpScreen()

                    // Settings children differ only in the child route passed to
                    // openSettingsChild; activity setup returns to Settings.
                    AppRoute.SETTINGS -> SettingsScreen(
                        provisioningState = provisioningState,
                        locationPackagesState = locationPackagesState,
                        tracking = tracking,
                        appVersion = updateState.installedVersion,
                        onOpenDeveloperTools = { openSettingsChild(AppRoute.DEVELOPER_TOOLS) },
                        onOpenUpdates = {
                            openSettingsChild(AppRoute.UPDATES)
                            updateViewModel.checkConfiguredServer()
                        },
                        onOpenLocationPackages = { openSettingsChild(AppRoute.LOCATION_PACKAGES) },
                        onOpenPrivateLocations = { openSettingsChild(AppRoute.PRIVATE_LOCATIONS) },
                        onOpenActivitySetup = { openActivitySetup(AppRoute.SETTINGS) },
                        onSetNotificationIndicatorEnabled = activitySetNotificationIndicatorEnabled,
                        onPermissionsChanged = activityPermissionsChanged,
                    )

                    // Shares the stored callback objects with Settings and Activity, so both
                    // screens change tracking and permissions through the same view model calls.
                    AppRoute.ACTIVITY_SETUP -> ActivitySetupScreen(
                        tracking = tracking,
                        provisioningState = provisioningState,
                        locationPackagesState = locationPackagesState,
                        onRefreshActivityState = activityRefreshTrackingState,
                        onPermissionsChanged = activityPermissionsChanged,
                        onToggleTracking = ::toggleTracking,
                        onRefreshRegistration = activityRefreshRegistration,
                        onSetNotificationIndicatorEnabled = activitySetNotificationIndicatorEnabled,
                    )

                    // Both flows are collected only while this route is shown. Both the run id and
                    // the journey id must match; otherwise nothing is drawn.
                    AppRoute.ACTIVITY_JOURNEY -> {
                        val history by activityViewModel.history.collectAsState()
                        val references by activityViewModel.locationReferences.collectAsState()
                        history.smartJourneys.firstOrNull {
                            it.runId == selectedActivityJourneyRunId && it.smartJourneyId == selectedActivityJourneyId
                        }?.let { journey ->
                            ActivityJourneyDetailScreen(
                                journey = journey,
                                activityState = history,
                                locationReferences = references,
                            )
                        }
                    }

                    // Selecting a document passes the context and the uri to the view model.
                    AppRoute.LOCATION_PACKAGES -> LocationPackagesScreen(
                        state = locationPackagesState,
                        onDocumentSelected = { uri -> locationPackagesViewModel.selectPackage(context, uri) },
                        onSubmitCode = locationPackagesSubmitInstallationCode,
                        onConfirmInstall = locationPackagesConfirmInstall,
                        onCancelImport = locationPackagesViewModel::cancelImport,
                        onDismissMessage = locationPackagesViewModel::dismissMessage,
                        onSetActive = locationPackagesViewModel::setActive,
                        onRemove = locationPackagesViewModel::remove,
                    )

                    // Each callback forwards straight to the provisioning view model. The two that
                    // read or write a document also pass the context.
                    AppRoute.PRIVATE_LOCATIONS -> PrivateLocationsProvisioningScreen(
                        state = provisioningState,
                        onDocumentSelected = { uri -> provisioningViewModel.selectPersonalPackage(context, uri) },
                        onSubmitPassphrase = provisioningViewModel::submitPassphrase,
                        onConfirm = provisioningViewModel::confirmImport,
                        onConfirmFirstReplacement = provisioningViewModel::confirmFirstReplacementWarning,
                        onRequestExport = provisioningViewModel::requestExport,
                        onSubmitExportCodes = provisioningViewModel::submitExportCodes,
                        onCancelExportCode = provisioningViewModel::cancelExportCode,
                        onSaveExport = { uri -> provisioningViewModel.saveExport(context, uri) },
                        onCancelExportDestination = provisioningViewModel::cancelExportDestination,
                        onReplaceWithoutExport = provisioningViewModel::replaceWithoutExport,
                        onCancel = provisioningViewModel::cancelImport,
                        onDismissMessage = provisioningViewModel::dismissMessage,
                        onSaveLocation = provisioningViewModel::saveLocation,
                        onDeleteLocation = provisioningViewModel::deleteLocation,
                    )

                    // The update check is not started here; opening Updates from Settings starts
                    // it through checkConfiguredServer.
                    AppRoute.UPDATES -> UpdateScreen(
                        state = updateState,
                        onAddressChange = updateEditAddress,
                        onCheck = updateCheck,
                        onDownload = updateDownload,
                        onInstall = { updateViewModel.installUpdate(context) },
                        // A null download result returns before any navigation, so the route,
                        // page and package selection all stay as they were. The package is
                        // selected only after the Location Packages screen is opened, with
                        // UPDATES as the return route.
                        onOpenSitePackage = { site ->
                            updateViewModel.siteDownload(site)?.let { download ->
                                openSettingsChild(AppRoute.LOCATION_PACKAGES, AppRoute.UPDATES)
                                // The package is selected by site name after the route switch, so
                                // the packages screen opens with it already chosen.
                                locationPackagesViewModel.selectDownloadedPackage(site.name, download)
                            }
                        },
                    )

                    // The screen is given the generator view model itself, which navigate and back
                    // reset when leaving this route.
                    AppRoute.DEVELOPER_TOOLS -> DeveloperToolsScreen(locationGeneratorViewModel)
                }
            }
        }
    }

    // At most one operation dialog shows at a time, driven by the mileage operation. Clearing the
    // operation removes the dialog.
    when (val operation = mileageState.operation) {
        is MileageOperation.DuplicateClosingReading -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            text = { Text("A closing reading already exists for this vehicle and date.") },
            confirmButton = {
                TextButton(onClick = {
                    selectedReadingId = operation.existingReadingId
                    readingReturnPage = "TIMELINE"
                    pageName = "READING"
                    formHasChanges = false
                    mileageViewModel.clearOperation()
                }) { Text("View existing") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            },
        )
        is MileageOperation.DuplicateRegistration -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            text = { Text("Another vehicle already uses this registration.") },
            confirmButton = {
                TextButton(onClick = mileageViewModel::confirmDuplicateRegistration) { Text("Save anyway") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            },
        )
        is MileageOperation.ConfirmationRequired -> AlertDialog(
            onDismissRequest = mileageViewModel::clearOperation,
            text = { Text(operation.message) },
            confirmButton = {
                TextButton(onClick = mileageViewModel::confirmAffectedReports) { Text("Continue") }
            },
            dismissButton = {
                TextButton(onClick = mileageViewModel::clearOperation) { Text("Cancel") }
            },
        )
        else -> Unit
    }

    // Confirms discarding unsaved changes: closes the dialog, then either goes back or opens the
    // pending route. Dismissing outside the buttons behaves like Cancel.
    if (showDiscardDialog) {
        // Both the outside-dismiss and Cancel clear the pending route as well as the flag, so a
        // later back request is not mistaken for a navigation.
        AlertDialog(
            onDismissRequest = {
                showDiscardDialog = false
                pendingDiscardRoute = null
            },
            text = { Text("Discard unsaved changes?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val continuation = pendingDiscardRoute
                        showDiscardDialog = false
                        pendingDiscardRoute = null
                        if (continuation == null) {
                            // Same back step that requestBack would take, now without the
                            // unsaved-input check.
                            goBackImmediately()
                        } else {
                            // Calls navigate directly rather than requestNavigate, so the
                            // still-set dirty flag cannot show the dialog a second time; navigate
                            // clears it.
                            navigate(AppRoute.valueOf(continuation))
                        }
                    },
                    modifier = Modifier.testTag("discard_confirm"),
                ) {
                    // The label reads the pending route during composition, before the click
                    // clears it. With unsaved input, tapping the home logo shows "Discard changes
                    // and go to Mileage Entry", while a back request shows "Discard".
                    Text(
                        text = if (pendingDiscardRoute == "MILEAGE") "Discard changes and go to Mileage Entry" else "Discard"
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showDiscardDialog = false
                        pendingDiscardRoute = null
                    }
                ) {
                    // Cancel leaves the form, its unsaved input and the dirty flag unchanged.
                    Text("Cancel")
                }
            },
        )
    }

    // Offered once, until a personal database exists or the user answers.
    if (!setupOffered && provisioningState.loaded && provisioningState.personalDatabase == null) {
        // Shown only after provisioning has loaded, so the offer does not flash before the
        // personal database state is known.
        AlertDialog(
            onDismissRequest = ::dismissSetup,
            title = { Text("Personal locations") },
            text = { Text("Add Home and your other private locations so journeys can be matched to them. This can also be done later in Settings.") },
            // Confirm actions of the personal setup offer: each closes the offer and opens the
            // private locations screen. dismissSetup runs before requestNavigate, so the offer is
            // closed whatever requestNavigate then does with unsaved mileage input.
            confirmButton = {
                Column {
                    // Both confirm buttons run the same two steps and differ only in their labels.
                    TextButton(
                        onClick = {
                            dismissSetup()
                            requestNavigate(AppRoute.PRIVATE_LOCATIONS)
                        }
                    ) { Text("Set up") }
                    TextButton(
                        onClick = {
                            dismissSetup()
                            requestNavigate(AppRoute.PRIVATE_LOCATIONS)
                        }
                    ) { Text("Add private locations") }
                }
            },
            // Closes the offer without navigating, leaving the current route and all selection
            // state untouched. The test tag is the lookup key for this button.
            dismissButton = {
                TextButton(
                    onClick = ::dismissSetup,
                    modifier = Modifier.testTag("personal_setup_later"),
                ) { Text("Later") }
            },
        )
    }
}

/**
 * Draws three horizontal lines as a menu glyph, coloured with the theme's primary colour.
 */
@Composable
private fun ThreeBarMenuIcon() {
    // A 24dp-wide column with 5dp between the lines: three 2dp lines and two gaps give a total
    // height of 16dp.
    Column(
        modifier = Modifier.width(24.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        repeat(3) {
            // Each divider fills the column's 24dp width, and its thickness sets the line height.
            HorizontalDivider(
                thickness = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
