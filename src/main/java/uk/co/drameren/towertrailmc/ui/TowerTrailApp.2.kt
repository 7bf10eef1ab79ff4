package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel

@Suppress("AssignedValueIsNeverRead")
@Composable
internal fun TowerTrailApp(
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    generatorViewModel: LocationGeneratorViewModel,
    mileageViewModel: MileageViewModel,
    activityViewModel: ActivityViewModel,
    onExit: () -> Unit,
) {
    fun toggleTracking() {
        if (tracking.expectedOn) {
            activityViewModel.stopTracking()
        } else {
            // Without activity recognition, tracking starts but the setup screen is offered as well.
            val needsSetup = !tracking.permissions.activityRecognitionGranted
            activityViewModel.startTracking()
            // Skips reopening setup when it is already the current screen.
            if (needsSetup && currentRoute != AppRoute.ACTIVITY_SETUP) {
                openActivitySetup()
            }
        }
    }

    fun openNewVehicle(origin: AppRoute) {
        newVehicleOrigin = origin.name
        routeName = origin.name
        pageName = "NEW_VEHICLE"
        selectedVehicleId = null
        formHasChanges = false
        mileageViewModel.clearOperation()
    }

    fun openVehicleDetails(vehicleId: String, returnPage: MileagePage) {
        selectedVehicleId = vehicleId
        formReturnPage = returnPage.name
        pageName = "VEHICLE_DETAILS"
        formHasChanges = false
        mileageViewModel.clearOperation()
    }

    fun cycleVehicle() {
        val vehicles = mileageState.snapshot.vehicles
        val next = nextActiveVehicleId(vehicles, selectedVehicleId)
        // With no next active vehicle, the selection and its report and journey choices stay as
        // they are.
        if (next != null) {
            selectedVehicleId = next
            // Report and copied-journey selections are cleared so none carry over to the newly
            // selected vehicle.
            selectedReportId = null
            selectedCopiedJourneyId = null
            mileageViewModel.selectVehicle(next)
        }
    }

    fun goBackImmediately() {
        mileageViewModel.clearOperation()
        formHasChanges = false
        when (currentPage) {
            MileagePage.NEW_VEHICLE -> {
                // Returns to the root page of the route that opened the form, as recorded in
                // openNewVehicle.
                routeName = newVehicleOrigin
                pageName = "ROOT"
            }
            MileagePage.VEHICLE_DETAILS -> pageName = formReturnPage
            MileagePage.TIMELINE -> onExit()
            MileagePage.REPORTS -> pageName = "TIMELINE"
            MileagePage.READING -> pageName = readingReturnPage
            MileagePage.REPORT -> {
                // The flag is used once and then cleared, so a later report opened from the list
                // returns to REPORTS.
                pageName = if (reportOpenedFromReview) "ROOT" else "REPORTS"
                reportOpenedFromReview = false
            }
            MileagePage.JOURNEY_GPS -> pageName = "REPORT"
            MileagePage.ROOT -> {
                // On routes outside nestedRoutes, back from ROOT changes nothing.
                if (currentRoute in nestedRoutes) {
                    provisioningViewModel.cancelImport()
                    if (currentRoute == AppRoute.LOCATION_PACKAGES) {
                        locationPackagesViewModel.cancelImport()
                    }
                    if (currentRoute == AppRoute.DEVELOPER_TOOLS) {
                        generatorViewModel.reset()
                    }
                    routeName = nestedReturnRoute
                    pageName = nestedReturnPage
                    // Leaving Updates goes back to Settings next.
                    if (routeName == "UPDATES") {
                        nestedReturnRoute = "SETTINGS"
                    }
                    selectedActivityJourneyRunId = null
                    selectedActivityJourneyId = null
                }
            }
        }
    }

    fun requestBack() {
        // A null pending route tells the discard dialog to go back rather than navigate.
        if (hasUnsavedMileageInput) {
            pendingDiscardRoute = null
            showDiscardDialog = true
        } else {
            goBackImmediately()
        }
    }

    fun requestNavigate(route: AppRoute) {
        if (hasUnsavedMileageInput) {
            // The target route is kept so the discard dialog can navigate there once confirmed.
            pendingDiscardRoute = route.name
            menuExpanded = false
            showDiscardDialog = true
        } else {
            navigate(route)
        }
    }

    // Read from preferences only on first composition; remember keeps the value afterwards.
    var setupOffered by remember { mutableStateOf(setupPreferences.getBoolean("offered", false)) }

    fun dismissSetup() {
        // Stored so the setup offer stays dismissed across restarts, while setupOffered updates
        // the current screen.
        setupPreferences.edit { putBoolean("offered", true) }
        setupOffered = true
    }
}
