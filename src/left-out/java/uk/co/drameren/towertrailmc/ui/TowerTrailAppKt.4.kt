/*
 * Builds the app's single top-level screen. It wires view models to the application's dependency
 * container, keeps navigation state as saveable enum names and ids, and draws exactly one screen
 * per composition. A non-ROOT MileagePage picks a mileage page first; otherwise the current
 * AppRoute picks a route screen. Screen callbacks only call the local navigation helpers or write
 * these state variables, and the next recomposition chooses what to draw. Several helpers depend
 * on their order of steps, because currentRoute and currentPage are values read before the helper
 * changes routeName or pageName.
 */
package uk.co.drameren.towertrailmc.ui

import android.content.pm.ApplicationInfo as AndroidApplicationInfo
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.first
import uk.co.drameren.towertrailmc.R
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.developer.DeveloperToolsScreen
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.export.ExportSelection
import uk.co.drameren.towertrailmc.ui.export.ExportViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageOperation
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.screens.ActivityJourneyDetailScreen
import uk.co.drameren.towertrailmc.ui.screens.ActivityScreen
import uk.co.drameren.towertrailmc.ui.screens.ActivitySetupScreen
import uk.co.drameren.towertrailmc.ui.screens.ClosingReadingFormScreen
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
import uk.co.drameren.towertrailmc.ui.screens.sharedVehicleSources
import uk.co.drameren.towertrailmc.ui.updates.UpdateScreen
import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel

/**
 * initialRoute and initialMileagePage only seed the rememberSaveable state on first composition.
 * After that, saved or updated route and page names take precedence, so changing these arguments
 * later has no effect on what is shown.
 */
@Composable
fun TowerTrailApp(
    permissions: LocationPermissionState,
    initialRoute: AppRoute = AppRoute.MILEAGE,
    initialMileagePage: MileagePage = MileagePage.ROOT
) {
    // The context is captured by many callbacks below, for string lookups, package info and the
    // import, export and install calls on the view models.
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a TowerTrailApplication.
    val app = context.applicationContext as TowerTrailApplication
    // Every view model is built from this container. Most lambdas below read container members
    // when they run, not when they are created.
    val container = app.container

    // The isTracking lambda checks trackingStore.activeSession on each call, so it reports the
    // session state at that moment rather than at construction. loadPrivateLocation always queries
    // with PRIVATE provenance.
    val provisioningViewModel = rememberViewModel {
        ProvisioningViewModel(
            importUseCase = container.importPrivateLocationsUseCase,
            loadPrivateLocation = { provenance ->
                container.locationReferenceRepository.byProvenance(LocationProvenance.PRIVATE, provenance)
            },
            packageRepository = container.locationPackageRepository,
            isTracking = { container.trackingStore.activeSession != null },
            tracker = container.trackingController::refresh,
            broadcasts = container.broadcasts
        )
    }
    // This must be declared before updateViewModel, because the onInvalidSources lambda there
    // calls locationPackagesViewModel.load(). A Kotlin local cannot be referenced before its
    // declaration.
    val locationPackagesViewModel = rememberViewModel {
        LocationPackagesViewModel(container.importLocationPackageUseCase)
    }
    val updateViewModel = rememberViewModel {
        // loadPackage ignores its first argument and looks the package up by id with PACKAGE
        // provenance. onInvalidSources runs four steps in order: tracking refresh, data-changed
        // broadcast, provisioning status refresh, package reload. The clock lambda turns the
        // container clock's instant into epoch milliseconds.
        UpdateViewModel(
            controller = container.appUpdateController,
            packageRepository = container.locationPackageRepository,
            loadPackage = { _, packageId ->
                container.locationReferenceRepository.byProvenance(
                    LocationProvenance.PACKAGE,
                    packageId
                )
            },
            isTracking = { container.trackingStore.activeSession != null },
            onInvalidSources = {
                container.trackingController.refresh()
                container.broadcasts.notifyDataChanged()
                provisioningViewModel.refreshStatuses()
                locationPackagesViewModel.load()
            },
            clock = { container.clock.now().toEpochMilliseconds() }
        )
    }
    val generatorViewModel = rememberViewModel {
        // In a build without FLAG_DEBUGGABLE, every generator action returns a Failure carrying
        // the developer_tools_debug_only message, no existing site ids are reported and no onSaved
        // callback is passed. The developer tools route can still open, but it never exports,
        // inspects or saves anything.
        if ((app.applicationInfo.flags and AndroidApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // The getString calls run inside each lambda, so the message is resolved when an
            // action is attempted, not when the view model is built. trackingStoppedProvider is
            // fixed at false here.
            LocationGeneratorViewModel(
                exporter = {
                    LocationPackageExportResult.Failure(
                        context.getString(R.string.developer_tools_debug_only),
                    )
                },
                inspector = {
                    GeneratedSnapshotInspectionResult.Failure(
                        context.getString(R.string.developer_tools_debug_only),
                    )
                },
                saver = {
                    GeneratedSiteSaveResult.Failure(
                        context.getString(R.string.developer_tools_debug_only),
                    )
                },
                existingSiteIds = { emptyList() },
                trackingStoppedProvider = { false },
            )
        } else {
            // trackingStoppedProvider is the inverse of the isTracking lambdas above: it is true
            // only while trackingStore has no active session. The exporter passes on only the json
            // and displayName of the serialized value, and the saver passes on only
            // pending.packageJson together with the conflict choice.
            LocationGeneratorViewModel(
                exporter = { serialized ->
                    container.locationPackageGenerator.export(
                        json = serialized.json,
                        displayName = serialized.displayName,
                    )
                },
                inspector = container.locationPackageGenerator::inspectGeneratedSnapshot,
                saver = { pending, conflict ->
                    container.locationSiteGenerator.save(
                        pending.packageJson,
                        conflict,
                    )
                },
                existingSiteIds = container.locationSiteGenerator::existingOwnedSiteIds,
                trackingStoppedProvider = { container.trackingStore.activeSession == null },
                onSaved = container.broadcasts::notifyDataChanged,
            )
        }
    }
    val activityViewModel = rememberViewModel {
        // loadReferences calls first() on the observed smart journeys for the run, so it suspends
        // until one list is emitted and uses only that value. If the flow completes without
        // emitting, first() throws NoSuchElementException.
        ActivityViewModel(
            controller = container.trackingController,
            loadHistory = container.activityHistoryRepository::load,
            loadReferences = { references, runId ->
                references.referencesForJourneys(
                    container.smartJourneyRepository.observe(runId).first()
                )
            },
        )
    }
    // The tracking status feeds TrackingStatusAction, ActivityScreen, SettingsScreen and
    // ActivitySetupScreen. Its isReady flag decides what startTracking does.
    val tracking by container.trackingController.status.collectAsStateWithLifecycle()
    val locationPackagesState by locationPackagesViewModel.uiState.collectAsStateWithLifecycle()
    // Both the provisioning and package states are passed to SettingsScreen and
    // ActivitySetupScreen as well as to their own route screens.
    val provisioningState by provisioningViewModel.uiState.collectAsStateWithLifecycle()

    val exportViewModel = rememberViewModel {
        // shareSelection turns the request and selection into a share request, calls the
        // container's share use case, and translates its unqualified ExportShareResult into the
        // ui.export ExportShareResult with the same case name.
        ExportViewModel(
            exporter = container::exportMileageCsv,
            shareSelection = { request, selection ->
                when (
                    val shareResult =
                        container.shareExportFileUseCase(
                        ExportSelection.asShareRequest(request, selection)
                    )
                ) {
                    // Shared and Cancelled carry no data, so they map directly.
                    ExportShareResult.Shared -> uk.co.drameren.towertrailmc.ui.export.ExportShareResult.Shared
                    ExportShareResult.Cancelled ->
                        uk.co.drameren.towertrailmc.ui.export.ExportShareResult.Cancelled

                    // The Failure case from the use case carries nothing the UI shows. The UI
                    // Failure gets the localized export_share_failed text, looked up when the
                    // share finishes.
                    ExportShareResult.Failure ->
                        uk.co.drameren.towertrailmc.ui.export.ExportShareResult.Failure(
                            context.getString(R.string.export_share_failed)
                        )
                }
            }
        )
    }
    // exportState is read only by ExportScreen.
    val exportState by exportViewModel.uiState.collectAsStateWithLifecycle()
    val mileageViewModel = rememberViewModel {
        // The mileage snapshot in this view model's uiState is the source for every vehicle,
        // reading, report and journey selection below. Its operation drives the saving and
        // saveMessage arguments of the forms.
        MileageViewModel(
            repository = container.mileageRepository,
            clock = container.clock
        )
    }
    val mileageState by mileageViewModel.uiState.collectAsStateWithLifecycle()
    // These three location flows feed only the REPORT page, for its location choices, loading
    // indicator and error.
    val locationChoices by mileageViewModel.locationChoices.collectAsStateWithLifecycle()
    val locationsLoading by mileageViewModel.locationsLoading.collectAsStateWithLifecycle()
    val locationLoadError by mileageViewModel.locationLoadError.collectAsStateWithLifecycle()
    // These two use plain remember, so they go back to false after recreation while the selections
    // below are restored.
    var formHasChanges by remember { mutableStateOf(false) }
    var menuExpanded by remember { mutableStateOf(false) }
    // Route and page are saved as enum names so they survive recreation through rememberSaveable.
    // Renaming or removing a constant makes valueOf below throw when an old saved name is
    // restored.
    var routeName by rememberSaveable { mutableStateOf(initialRoute.name) }
    var pageName by rememberSaveable { mutableStateOf(initialMileagePage.name) }
    // selectedVehicleId is shared by every mileage page. It is cleared by openRoute and
    // startNewVehicle, and set by openVehiclePage, the ODOMETER_READINGS reading callback and the
    // REVIEW report callback.
    var selectedVehicleId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedReportId by rememberSaveable { mutableStateOf<String?>(null) }
    // selectedReadingId is set when a reading is opened from ODOMETER_READINGS or from a report's
    // edit-closing action. It is only cleared by openRoute.
    var selectedReadingId by rememberSaveable { mutableStateOf<String?>(null) }
    // formReturnPage is set by openVehiclePage: TIMELINE when the vehicle details form is opened
    // from the timeline, null when it is opened from a route list.
    var formReturnPage by rememberSaveable { mutableStateOf<MileagePage?>(null) }
    // readingReturnPage is REPORT when the reading form is opened from a report, and null when it
    // is opened from the odometer readings list.
    var readingReturnPage by rememberSaveable { mutableStateOf<MileagePage?>(null) }
    // newVehicleOrigin holds the route name that was current when startNewVehicle ran, before that
    // function switches routeName to MILEAGE.
    var newVehicleOrigin by rememberSaveable { mutableStateOf<String?>(null) }
    var captureResetToken by rememberSaveable { mutableIntStateOf(0) }
    // selectedActivityJourneyRunId and selectedActivityJourneyId form one pair. The
    // ACTIVITY_JOURNEY route matches both of them together.
    var selectedActivityJourneyRunId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedActivityJourneyId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCopiedJourneyId by rememberSaveable { mutableStateOf<String?>(null) }
    // reportOpenedFromReview becomes true only when a report is chosen on ReviewScreen, and
    // openRoute sets it back to false.
    var reportOpenedFromReview by rememberSaveable { mutableStateOf(false) }
    // nestedReturnRoute and nestedReturnPage are the return target written by openNested, openFrom
    // and openActivityJourney. openRoute does not clear them.
    var nestedReturnRoute by rememberSaveable { mutableStateOf<AppRoute?>(null) }
    var nestedReturnPage by rememberSaveable { mutableStateOf<MileagePage?>(null) }

    // AppRoute.valueOf throws IllegalArgumentException for a name that is not a current constant.
    val currentRoute = AppRoute.valueOf(routeName)
    // MileagePage.valueOf throws the same way as AppRoute.valueOf if the restored page name is no
    // longer a constant.
    val currentPage = MileagePage.valueOf(pageName)
    // Each selection is looked up again in the latest snapshot on every recomposition. If the id
    // is null or the item has left the snapshot, the result is null and the page that needs it
    // renders nothing.
    val selectedVehicle =
        mileageState.snapshot.vehicles.firstOrNull { it.vehicleId == selectedVehicleId }
    val selectedReport =
        mileageState.snapshot.reports.firstOrNull { it.mileageReportId == selectedReportId }
    val selectedReading =
        mileageState.snapshot.readings.firstOrNull { it.readingId == selectedReadingId }
    // The copied journey selection is used only by the JOURNEY_GPS page.
    val selectedCopiedJourney =
        mileageState.snapshot.copiedJourneys.firstOrNull { it.copiedJourneyId == selectedCopiedJourneyId }

    // Switches to a top-level route and drops every page-level selection.
    fun openRoute(route: AppRoute) {
        // These checks read currentRoute before routeName is reassigned below, so they clear the
        // status of the route being left, not the one being opened. Only an Error operation is
        // cleared; a Saving operation is left running.
        if (currentRoute == AppRoute.DEVELOPER_TOOLS) generatorViewModel.clearStatus()
        if (currentRoute == AppRoute.PRIVATE_LOCATIONS) provisioningViewModel.clearCompletion()
        if (currentRoute == AppRoute.LOCATION_PACKAGES) locationPackagesViewModel.clearCompletion()
        // This check looks at the mileage operation whatever the current route is, so an Error
        // left over from any mileage form is cleared on every top-level switch.
        if (mileageState.operation is MileageOperation.Error) mileageViewModel.clearOperation()
        // Changes on every top-level navigation. Its value is passed only to
        // VehicleTimelineScreen.
        captureResetToken++
        selectedVehicleId = null
        selectedReadingId = null
        selectedReportId = null
        selectedCopiedJourneyId = null
        selectedActivityJourneyRunId = null
        selectedActivityJourneyId = null
        reportOpenedFromReview = false
        menuExpanded = false
        formHasChanges = false
        // pageName is set back to ROOT together with the route, because a non-ROOT page would
        // otherwise keep winning. For example, on MILEAGE with page REPORTS, openRoute(EXPORT)
        // without this reset would still draw the reports page instead of ExportScreen.
        routeName = route.name
        pageName = MileagePage.ROOT.name
    }

    // Opens a route that returns to the current route and page when left.
    fun openNested(route: AppRoute) {
        // The return target is captured before routeName and pageName change. Page-level
        // selections are kept, so the previous page can still find its vehicle or report when it
        // is shown again.
        nestedReturnRoute = currentRoute
        nestedReturnPage = currentPage
        menuExpanded = false
        routeName = route.name
        // The page is reset to ROOT for the same reason as in openRoute: otherwise the nested
        // route's screen would be hidden behind the current mileage page.
        pageName = MileagePage.ROOT.name
    }

    // openFrom is used where the caller states the return route itself: Settings opening its
    // sub-screens, and Updates opening location packages.
    fun openFrom(returnRoute: AppRoute, route: AppRoute) {
        // Unlike openNested, the return page is always ROOT, and the menu state and selections are
        // left untouched.
        nestedReturnRoute = returnRoute
        nestedReturnPage = MileagePage.ROOT
        routeName = route.name
        pageName = MileagePage.ROOT.name
    }

    // Starts tracking when it is ready, otherwise sends the user to the setup route.
    fun startTracking() {
        // tracking is the latest collected status, so readiness is checked at the moment the user
        // acts.
        if (tracking.isReady) {
            activityViewModel.start()
        } else {
            // Setup is opened as nested so that the route and page the user started from become
            // the return target.
            openNested(AppRoute.ACTIVITY_SETUP)
        }
    }

    // This is the callback shape ActivityScreen passes for a journey tap. Both ids are stored so
    // the ACTIVITY_JOURNEY route can find the journey again after recreation.
    fun openActivityJourney(runId: String, smartJourneyId: String) {
        // The return target is always the Activity root, whichever route opened the journey.
        nestedReturnRoute = AppRoute.ACTIVITY
        nestedReturnPage = MileagePage.ROOT
        selectedActivityJourneyRunId = runId
        selectedActivityJourneyId = smartJourneyId
        routeName = AppRoute.ACTIVITY_JOURNEY.name
        pageName = MileagePage.ROOT.name
    }

    fun startNewVehicle() {
        // Records the route the user came from before routeName is switched to MILEAGE. The
        // vehicle selection is cleared because the new-vehicle form works with no vehicle.
        newVehicleOrigin = routeName
        selectedVehicleId = null
        formHasChanges = false
        mileageViewModel.startEntry()
        routeName = AppRoute.MILEAGE.name
        // For example, from the VEHICLE_DETAILS route the route becomes MILEAGE and the page
        // becomes NEW_VEHICLE. Because the page is not ROOT, the creation form is drawn.
        pageName = MileagePage.NEW_VEHICLE.name
    }

    // returnPage is stored as formReturnPage. Callers pass TIMELINE when editing from the
    // timeline, and null when opening from the odometer readings or vehicle details lists.
    fun openVehiclePage(vehicleId: String, page: MileagePage, returnPage: MileagePage?) {
        // Clears any earlier operation first, because every form shows an Error operation's
        // message as its save message. The page changes but the route does not.
        mileageViewModel.clearOperation()
        selectedVehicleId = vehicleId
        formReturnPage = returnPage
        formHasChanges = false
        pageName = page.name
    }

    fun startReport() {
        // Returns without doing anything if the selected vehicle is no longer in the snapshot. The
        // report and copied-journey selections are cleared before a new report is started.
        val vehicle =
            mileageState.snapshot.vehicles.firstOrNull { it.vehicleId == selectedVehicleId } ?: return
        selectedReportId = null
        selectedCopiedJourneyId = null
        // startReport is called from both TIMELINE and REPORTS. In both places the selected
        // vehicle is already shown, so the early return only applies if the snapshot changed in
        // between.
        mileageViewModel.startReport(vehicle)
    }

    // The Scaffold consumes the system bar insets and passes them as innerPadding. The Box applies
    // that padding so no screen draws under the status or navigation bars.
    Scaffold(
        contentWindowInsets = WindowInsets.systemBars
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            // Any page other than ROOT takes priority over the route, whatever currentRoute is.
            // Routes only draw their own screen when the page is ROOT. openVehiclePage and the
            // page callbacks change pageName without touching routeName.
            if (currentPage != MileagePage.ROOT) {
                when (currentPage) {
                    // vehicle and baselineReading are both null here, unlike the VEHICLE_DETAILS
                    // page, which passes an existing vehicle and its opening reading.
                    MileagePage.NEW_VEHICLE -> {
                        // The accounting date is read from the view model on each recomposition of
                        // this page.
                        val currentDate = mileageViewModel.currentAccountingDate()
                        VehicleFormScreen(
                            vehicle = null,
                            baselineReading = null,
                            currentDate = currentDate,
                            saving = mileageState.operation is MileageOperation.Saving,
                            saveMessage = (mileageState.operation as? MileageOperation.Error)?.message,
                            onSave = mileageViewModel::saveVehicle,
                            onDirtyChange = { dirty -> formHasChanges = dirty }
                        )
                    }

                    MileagePage.VEHICLE_DETAILS -> {
                        val vehicle = selectedVehicle
                        // The form needs both the vehicle and its OPENING reading. If either is
                        // missing, the page is blank. If there are several OPENING readings, the
                        // first one in snapshot order is used.
                        val opening =
                            mileageState.snapshot.readings.firstOrNull { it.vehicleId == selectedVehicleId && it.kind == ReadingKind.OPENING }
                        // Both onSave and onDirtyChange close over this vehicle, so a save updates
                        // the vehicle that was shown when the form was composed.
                        if (vehicle != null && opening != null) {
                            val currentDate = mileageViewModel.currentAccountingDate()
                            VehicleFormScreen(
                                vehicle = vehicle,
                                baselineReading = opening,
                                currentDate = currentDate,
                                saving = mileageState.operation is MileageOperation.Saving,
                                saveMessage = (mileageState.operation as? MileageOperation.Error)?.message,
                                onSave = { input -> mileageViewModel.updateVehicle(vehicle, input) },
                                onDirtyChange = { dirty -> formHasChanges = dirty }
                            )
                        }
                    }

                    // readings is filtered to this vehicle. multipleVehicles counts only active
                    // vehicles: with two vehicles, one of them inactive, the count is 1 and the
                    // flag is false. onOpenReports changes only the page, so the vehicle selection
                    // carries over.
                    MileagePage.TIMELINE -> if (selectedVehicle != null) {
                        val vehicle = selectedVehicle
                        // The tracking button is passed as a composable slot. Its start path goes
                        // through startTracking, so an unready tracker sends the user to setup.
                        VehicleTimelineScreen(
                            vehicle = vehicle,
                            readings = mileageState.snapshot.readings.filter { it.vehicleId == vehicle.vehicleId },
                            previousCompletedDate = mileageViewModel.previousCompletedAccountingDate(),
                            saving = mileageState.operation is MileageOperation.Saving,
                            saveMessage = (mileageState.operation as? MileageOperation.Error)?.message,
                            onSaveReading = mileageViewModel::saveReading,
                            onEditVehicle = {
                                openVehiclePage(vehicle.vehicleId, MileagePage.VEHICLE_DETAILS, MileagePage.TIMELINE)
                            },
                            onOpenReports = { pageName = MileagePage.REPORTS.name },
                            onStartReport = ::startReport,
                            multipleVehicles = mileageState.snapshot.vehicles.count { it.isActive() } > 1,
                            trackingAction = {
                                TrackingStatusAction(
                                    status = tracking,
                                    onStart = ::startTracking,
                                    onStop = activityViewModel::stop
                                )
                            },
                            onDirtyChange = { dirty -> formHasChanges = dirty },
                            captureResetToken = captureResetToken
                        )
                    }

                    // Opening a report sets selectedReportId before the page switch, so the REPORT
                    // page finds it on the next recomposition.
                    MileagePage.REPORTS -> if (selectedVehicle != null) {
                        val vehicle = selectedVehicle
                        MileageReportsScreen(
                            vehicle = vehicle,
                            readings = mileageState.snapshot.readings.filter { it.vehicleId == vehicle.vehicleId },
                            reports = mileageState.snapshot.reports.filter { it.vehicleId == vehicle.vehicleId },
                            onOpenReport = { id ->
                                selectedReportId = id
                                pageName = MileagePage.REPORT.name
                            },
                            onStartReport = ::startReport,
                            multipleVehicles = mileageState.snapshot.vehicles.count { it.isActive() } > 1
                        )
                    }

                    MileagePage.READING -> if (selectedVehicle != null) {
                        // Unlike VEHICLE_DETAILS, this form renders even when selectedReading is
                        // null, for example when the stored reading id is no longer in the
                        // snapshot.
                        ClosingReadingFormScreen(
                            vehicle = selectedVehicle,
                            baselineReading = selectedReading,
                            currentDate = mileageViewModel.currentAccountingDate(),
                            saving = mileageState.operation is MileageOperation.Saving,
                            saveMessage = (mileageState.operation as? MileageOperation.Error)?.message,
                            onSave = mileageViewModel::saveClosingReading,
                            onDirtyChange = { dirty -> formHasChanges = dirty })
                    }

                    MileagePage.REPORT -> {
                        val report = selectedReport
                        val opening =
                            mileageState.snapshot.readings.firstOrNull { it.readingId == report?.previousReadingId }
                        val closing =
                            mileageState.snapshot.readings.firstOrNull { it.readingId == report?.closingReadingId }
                        // The report page renders only when the vehicle, the report and both of
                        // its readings are present in the snapshot. The opening reading is the one
                        // named by previousReadingId.
                        if (selectedVehicle != null && report != null && opening != null && closing != null) {
                            // Editing the closing reading records REPORT as the return page and
                            // reuses the READING page. Delete and refresh act on the closing
                            // reading and report captured in this composition.
                            MileageReportScreen(
                                vehicle = selectedVehicle,
                                report = report,
                                opening = opening,
                                closing = closing,
                                activityState = mileageState.snapshot.activityStates.firstOrNull {
                                    // activityState is the first state tagged with this report's
                                    // id, or null if there is none. The three lists below are each
                                    // filtered to the same report id.
                                    it.mileageReportId == report.mileageReportId
                                },
                                copiedJourneys = mileageState.snapshot.copiedJourneys.filter {
                                    it.mileageReportId == report.mileageReportId
                                },
                                manualJourneys = mileageState.snapshot.manualJourneys.filter {
                                    it.mileageReportId == report.mileageReportId
                                },
                                reviewCandidates = mileageState.snapshot.activityReviewCandidates.filter {
                                    it.mileageReportId == report.mileageReportId
                                },
                                sharedSources = remember(
                                    mileageState.snapshot.reports,
                                    mileageState.snapshot.copiedJourneys
                                ) {
                                    // sharedVehicleSources runs again only when the reports list
                                    // or the copied journeys list changes, because those two lists
                                    // are the remember keys.
                                    sharedVehicleSources(
                                        mileageState.snapshot.reports,
                                        mileageState.snapshot.copiedJourneys
                                    )
                                },
                                saving = mileageState.operation is MileageOperation.Saving,
                                saveMessage = (mileageState.operation as? MileageOperation.Error)?.message,
                                onEditClosingReading = {
                                    selectedReadingId = closing.readingId
                                    readingReturnPage = MileagePage.REPORT
                                    pageName = MileagePage.READING.name
                                },
                                onDeleteClosingReading = { mileageViewModel.deleteReading(closing) },
                                onRefreshActivity = { mileageViewModel.refreshActivity(report) },
                                onAddCopiedJourney = mileageViewModel::addCopiedJourney,
                                onAddManualJourney = mileageViewModel::addManualJourney,
                                onRemoveManualJourney = mileageViewModel::removeManualJourney,
                                onUpdateManualJourney = mileageViewModel::updateManualJourney,
                                onAcceptCandidate = mileageViewModel::acceptReviewCandidate,
                                onRejectCandidate = mileageViewModel::rejectReviewCandidate,
                                onRemoveCopiedJourney = mileageViewModel::removeCopiedJourney,
                                onClose = mileageViewModel::closeReport,
                                onDelete = mileageViewModel::deleteReport,
                                onOpenCopiedJourney = { journeyId ->
                                    selectedCopiedJourneyId = journeyId
                                    pageName = MileagePage.JOURNEY_GPS.name
                                },
                                locationReferences = locationChoices,
                                locationChoicesLoading = locationsLoading,
                                locationChoicesError = locationLoadError,
                                onRetryLocationChoices = mileageViewModel::retryLocationChoices,
                                onSaveLocation = mileageViewModel::saveLocation
                            )
                        }
                    }

                    // Renders nothing if the selected copied journey is no longer in the snapshot.
                    MileagePage.JOURNEY_GPS -> selectedCopiedJourney?.let {
                        // The journey is passed as it appears in the current snapshot, so the
                        // screen always shows the latest stored version.
                        CopiedJourneyGpsScreen(it)
                    }

                    // This branch is never reached because of the check above, but it keeps the
                    // enum when exhaustive.
                    MileagePage.ROOT -> Unit
                }
            } else when (currentRoute) {
                // hasVehicles counts every vehicle in the snapshot, active or not. Opening
                // readings goes through openRoute, so all selections are cleared first.
                AppRoute.MILEAGE -> MileageEntryEmptyStateScreen(
                    hasVehicles = mileageState.snapshot.vehicles.isNotEmpty(),
                    onEnterDetails = { startNewVehicle() },
                    onOpenReadings = { openRoute(AppRoute.ODOMETER_READINGS) }
                )

                // onSelectReading repeats the steps of openVehiclePage and also sets the reading
                // id. It stores a null readingReturnPage and passes no form return page. The route
                // stays ODOMETER_READINGS while the READING page is shown.
                AppRoute.ODOMETER_READINGS -> OdometerReadingsScreen(
                    vehicles = mileageState.snapshot.vehicles,
                    readings = mileageState.snapshot.readings,
                    onSelectVehicle = { target ->
                        openVehiclePage(target, MileagePage.TIMELINE, null)
                    },
                    onSelectReading = { vehicleId, readingId ->
                        mileageViewModel.clearOperation()
                        selectedVehicleId = vehicleId
                        selectedReadingId = readingId
                        readingReturnPage = null
                        formHasChanges = false
                        pageName = MileagePage.READING.name
                    }
                )

                // The history flow is collected only while this branch is composed, so collection
                // stops when another route or page is shown.
                AppRoute.ACTIVITY -> ActivityScreen(
                    activityState = activityViewModel.history.collectAsStateWithLifecycle().value,
                    trackingStatus = tracking,
                    onRefresh = activityViewModel::refresh,
                    onStop = activityViewModel::stop,
                    onStart = ::startTracking,
                    onOpenSetup = { openNested(AppRoute.ACTIVITY_SETUP) },
                    onOpenJourney = ::openActivityJourney
                )

                // Choosing a report changes only the page, so the route stays REVIEW while the
                // REPORT page is drawn over it. The view model is told of the choice before the
                // selections change.
                AppRoute.REVIEW -> ReviewScreen(
                    snapshot = mileageState.snapshot,
                    saving = mileageState.operation is MileageOperation.Saving,
                    onBack = mileageViewModel::back,
                    onSelectReport = { vehicleId, reportId ->
                        mileageViewModel.review(vehicleId, reportId)
                        selectedVehicleId = vehicleId
                        selectedReportId = reportId
                        reportOpenedFromReview = true
                        pageName = MileagePage.REPORT.name
                    })

                AppRoute.HELP -> HelpScreen()
                // The four sub-screens open through openFrom with SETTINGS as their return route.
                // Activity setup uses openNested, which returns to the current route and page
                // instead. The installed version is refreshed before the Updates route opens.
                AppRoute.SETTINGS -> SettingsScreen(
                    provisioningState = provisioningState,
                    packageState = locationPackagesState,
                    activityTrackingStatus = tracking,
                    installedVersionName = updateViewModel.uiState.collectAsStateWithLifecycle().value.installedVersion,
                    onOpenPrivateLocations = { openFrom(AppRoute.SETTINGS, AppRoute.PRIVATE_LOCATIONS) },
                    onOpenUpdates = {
                        updateViewModel.refreshInstalledVersion()
                        openFrom(AppRoute.SETTINGS, AppRoute.UPDATES)
                    },
                    onOpenLocationPackages = { openFrom(AppRoute.SETTINGS, AppRoute.LOCATION_PACKAGES) },
                    onOpenDeveloperTools = { openFrom(AppRoute.SETTINGS, AppRoute.DEVELOPER_TOOLS) },
                    onOpenActivitySetup = { openNested(AppRoute.ACTIVITY_SETUP) },
                    onSetDiagnosticsEnabled = activityViewModel::setDiagnosticsEnabled,
                    onExportDiagnostics = activityViewModel::exportDiagnostics
                )

                // The developer tools screen receives the whole view model. In a non-debuggable
                // build, that is the instance whose actions all fail.
                AppRoute.DEVELOPER_TOOLS -> DeveloperToolsScreen(generatorViewModel)
                // Opening a package first clears the update status and focuses the package in the
                // packages view model. It then switches route with UPDATES as the return target.
                AppRoute.UPDATES -> UpdateScreen(
                    state = updateViewModel.uiState.collectAsStateWithLifecycle().value,
                    onSetAutoCheck = updateViewModel::setAutoCheck,
                    onCheck = updateViewModel::check,
                    onDownload = updateViewModel::download,
                    onInstall = { updateViewModel.install(context) },
                    onOpenPackage = { sitePackage ->
                        updateViewModel.clearStatus()
                        locationPackagesViewModel.focus(sitePackage)
                        openFrom(AppRoute.UPDATES, AppRoute.LOCATION_PACKAGES)
                    })

                // Import receives the captured context along with the chosen uri. The other
                // actions are passed as direct method references.
                AppRoute.LOCATION_PACKAGES -> LocationPackagesScreen(
                    state = locationPackagesState,
                    onImport = { uri -> locationPackagesViewModel.import(context, uri) },
                    onRemove = locationPackagesViewModel::remove,
                    onRefresh = locationPackagesViewModel::load,
                    onDismissMessage = locationPackagesViewModel::clearCompletion,
                    onConfirm = locationPackagesViewModel::confirm,
                    onSetEnabled = locationPackagesViewModel::setEnabled,
                    onSelect = locationPackagesViewModel::select)

                // The import, remove, confirm and cancel callbacks come in pairs, so each change
                // needs a second confirming step handled inside the provisioning view model.
                AppRoute.PRIVATE_LOCATIONS -> PrivateLocationsProvisioningScreen(
                    provisioningState = provisioningState,
                    onImport = { uri -> provisioningViewModel.import(context, uri) },
                    onRemove = provisioningViewModel::remove,
                    onRefresh = provisioningViewModel::refreshStatuses,
                    onDismissMessage = provisioningViewModel::clearCompletion,
                    onSelect = provisioningViewModel::select,
                    onRename = provisioningViewModel::rename,
                    onCancel = provisioningViewModel::cancel,
                    onExport = { uri -> provisioningViewModel.export(context, uri) },
                    onConfirmImport = provisioningViewModel::confirmImport,
                    onCancelImport = provisioningViewModel::cancelImport,
                    onConfirmRemove = provisioningViewModel::confirmRemove,
                    onCancelRemove = provisioningViewModel::cancelRemove,
                    onEditLocation = provisioningViewModel::editLocation,
                    onSetEnabled = provisioningViewModel::setEnabled)

                // The version name is read from the package manager with flags 0 on every
                // recomposition of this route. It falls back to "unknown" when versionName is
                // null.
                AppRoute.EXPORT -> ExportScreen(
                    snapshot = mileageState.snapshot,
                    state = exportState,
                    appVersionName = context.packageManager.getPackageInfo(
                        context.packageName,
                        0
                    ).versionName ?: "unknown",
                    onExport = { request, delivery -> exportViewModel.export(context, request, delivery) },
                    onShare = { exportViewModel.share(context) },
                    onReset = exportViewModel::reset,
                    onSaveTo = { uri -> exportViewModel.saveTo(context, uri) },
                    onDismissMessage = exportViewModel::dismissMessage,
                    onClearSelection = exportViewModel::clearSelection,
                    selection = exportViewModel.selection
                )

                // Opening a vehicle switches only the page to VEHICLE_DETAILS, with no return
                // page. The route stays VEHICLE_DETAILS underneath.
                AppRoute.VEHICLE_DETAILS -> VehicleDetailsListScreen(
                    vehicles = mileageState.snapshot.vehicles,
                    onAddVehicle = { startNewVehicle() },
                    onOpenVehicle = { vehicleId ->
                        openVehiclePage(vehicleId, MileagePage.VEHICLE_DETAILS, null)
                    })

                // onStart uses startTracking, which starts tracking once the status reports ready.
                AppRoute.ACTIVITY_SETUP -> ActivitySetupScreen(
                    trackingStatus = tracking,
                    locationPayloadState = provisioningState,
                    locationPackageState = locationPackagesState,
                    onRequestLocation = activityViewModel::requestLocationAccess,
                    onRequestBackgroundLocation = activityViewModel::requestBackgroundAccess,
                    onStart = ::startTracking,
                    onRequestNotifications = activityViewModel::requestNotifications,
                    onSetBatteryExemption = activityViewModel::setBatteryExemption
                )

                AppRoute.ACTIVITY_JOURNEY -> {
                    // Both history and location references are collected only while this route is
                    // shown.
                    val history by activityViewModel.history.collectAsStateWithLifecycle()
                    val references by activityViewModel.locationReferences.collectAsStateWithLifecycle()
                    // A journey is matched on both run id and journey id. If there is no match,
                    // for example before history has loaded, the screen is blank.
                    history.smartJourneys.firstOrNull {
                        it.runId == selectedActivityJourneyRunId && it.smartJourneyId == selectedActivityJourneyId
                    }?.let { journey ->
                        ActivityJourneyDetailScreen(
                            smartJourney = journey,
                            activityState = history,
                            locationReferences = references
                        )
                    }
                }
            }
        }
    }
}
