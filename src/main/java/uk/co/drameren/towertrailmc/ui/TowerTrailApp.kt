package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import kotlinx.coroutines.flow.StateFlow
import uk.co.drameren.towertrailmc.AppContainer
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.export.ExportViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel

// Holds the screen's state, resets navigation state and opens the nested activity and settings routes.
@Composable
fun TowerTrailApp(
    appContainer: AppContainer,
    generatorViewModel: LocationGeneratorViewModel,
    mileageViewModel: MileageViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    exportViewModel: ExportViewModel,
    trackingStatus: StateFlow<TrackingStatus>,
) {
    val mileageState = mileageViewModel.state.collectAsState()
    val provisioningState = provisioningViewModel.state.collectAsState()
    val locationPackagesState = locationPackagesViewModel.state.collectAsState()
    val tracking = trackingStatus.collectAsState()
    val exportState = exportViewModel.state.collectAsState()
    // Shows an empty list until the repository returns its references.
    val locationChoices = produceState<List<LocationReference>>(emptyList(), mileageState) {
        value = appContainer.locationRepository().references()
    }
    val locationsLoading = produceState(true, mileageState) {
        value = appContainer.locationRepository().isLoading()
    }
    // An empty string stands for no load error, since a null error is turned into "".
    val locationLoadError = produceState("", mileageState) {
        value = appContainer.locationRepository().benefitLocationsLoadError().orEmpty()
    }
    val routeName = rememberSaveable { mutableStateOf(AppRoute.MILEAGE.name) }
    val pageName = rememberSaveable { mutableStateOf("ROOT") }
    val selectedVehicleId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedReadingId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedReportId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedCopiedJourneyId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedActivityJourneyRunId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedActivityJourneyId = rememberSaveable { mutableStateOf<String?>(null) }
    val reportOpenedFromReview = rememberSaveable { mutableStateOf(false) }
    val newVehicleOrigin = rememberSaveable { mutableStateOf(AppRoute.MILEAGE.name) }
    val formReturnPage = rememberSaveable { mutableStateOf("ROOT") }
    val readingReturnPage = rememberSaveable { mutableStateOf("TIMELINE") }
    val menuExpanded = rememberSaveable { mutableStateOf(false) }
    val formHasChanges = rememberSaveable { mutableStateOf(false) }
    val showDiscardDialog = rememberSaveable { mutableStateOf(false) }
    val pendingDiscardRoute = rememberSaveable { mutableStateOf<String?>(null) }
    val captureResetToken = rememberSaveable { mutableIntStateOf(0) }
    val appliedInitialMileageDestination = rememberSaveable { mutableStateOf(false) }
    val nestedReturnRoute = rememberSaveable { mutableStateOf("ACTIVITY") }
    val nestedReturnPage = rememberSaveable { mutableStateOf("ROOT") }
    // valueOf throws if the saved name matches no AppRoute constant, so every string written to
    // routeName, including "ACTIVITY_SETUP" and "ACTIVITY_JOURNEY", must be an AppRoute name.
    val currentRoute = AppRoute.valueOf(routeName.value)
    // Likewise "ROOT" and "TIMELINE" must be MileagePage names.
    val currentMileagePage = MileagePage.valueOf(pageName.value)

    // Switches to a top-level route, clearing all selections and pending operations.
    fun navigate(route: AppRoute) {
        // Checks the route being left, so the generator is reset only when leaving developer
        // tools.
        if (currentRoute == AppRoute.DEVELOPER_TOOLS) {
            generatorViewModel.reset()
        }
        // Bumped on every navigation, even to the same route, so anything keyed on it sees a new
        // value.
        captureResetToken.intValue += 1
        routeName.value = route.name
        pageName.value = "ROOT"
        selectedVehicleId.value = null
        selectedReadingId.value = null
        selectedReportId.value = null
        selectedCopiedJourneyId.value = null
        selectedActivityJourneyRunId.value = null
        selectedActivityJourneyId.value = null
        reportOpenedFromReview.value = false
        menuExpanded.value = false
        formHasChanges.value = false
        mileageViewModel.clearOperation()
        provisioningViewModel.cancelImport()
        locationPackagesViewModel.cancelImport()
        // Mileage opens on the timeline of the preferred vehicle when there is one, and otherwise
        // stays on ROOT with nothing selected.
        if (route == AppRoute.MILEAGE) {
            preferredActiveVehicleId(mileageState.value.snapshot)?.let { vehicleId ->
                selectedVehicleId.value = vehicleId
                pageName.value = "TIMELINE"
                mileageViewModel.selectVehicle(vehicleId)
            }
        }
    }

    // Unlike navigate, this keeps the current selections, and it records the current mileage page
    // so returning can restore it.
    fun openActivitySetup(returnRoute: AppRoute = currentRoute) {
        nestedReturnRoute.value = returnRoute.name
        nestedReturnPage.value = currentMileagePage.name
        routeName.value = "ACTIVITY_SETUP"
        pageName.value = "ROOT"
        menuExpanded.value = false
    }

    // A journey always returns to the root of the activity route, whatever route opened it.
    fun openActivityJourney(runId: String, journeyId: String) {
        nestedReturnRoute.value = "ACTIVITY"
        nestedReturnPage.value = "ROOT"
        selectedActivityJourneyRunId.value = runId
        selectedActivityJourneyId.value = journeyId
        routeName.value = "ACTIVITY_JOURNEY"
        pageName.value = "ROOT"
    }

    // Returns to the settings root unless another return route is given.
    fun openSettingsChild(route: AppRoute, returnRoute: AppRoute = AppRoute.SETTINGS) {
        nestedReturnRoute.value = returnRoute.name
        nestedReturnPage.value = "ROOT"
        routeName.value = route.name
        pageName.value = "ROOT"
    }

}
