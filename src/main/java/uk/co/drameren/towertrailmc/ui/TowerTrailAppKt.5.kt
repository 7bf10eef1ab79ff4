package uk.co.drameren.towertrailmc.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.screens.CompactTrackingStatusControl
import uk.co.drameren.towertrailmc.ui.updates.SitePackage
import uk.co.drameren.towertrailmc.ui.updates.UpdateUiState
import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel

/**
 * This and the vehicle, reading and new-vehicle variants all write the same single unsaved-changes
 * flag. Whichever form reported last decides its value.
 */
private fun notifyFormChanged(
    formHasChanges: MutableState<Boolean>,
    changed: Boolean,
) = setFormHasChanges(formHasChanges, changed)
private fun saveVehicleEdits(
    mileageViewModel: MileageViewModel,
    vehicle: Vehicle,
    input: NewVehicleInput,
) = mileageViewModel.updateVehicle(vehicle.vehicleId, input)
private fun notifyVehicleFormChanged(formHasChanges: MutableState<Boolean>, changed: Boolean) =
    setFormHasChanges(formHasChanges, changed)
private fun notifyReadingFormChanged(formHasChanges: MutableState<Boolean>, changed: Boolean) =
    setFormHasChanges(formHasChanges, changed)
/**
 * This and openVehicleRoot share openVehicleDetails and differ only in the starting page: TIMELINE
 * here, ROOT there.
 */
private fun openVehicleTimeline(
    vehicle: Vehicle,
    mileageViewModel: MileageViewModel,
    selectedVehicleId: MutableState<String>,
    formReturnPage: MutableState<MileagePage>,
    pageName: MutableState<String>,
    formHasChanges: MutableState<Boolean>,
) = openVehicleDetails(
    mileageViewModel,
    selectedVehicleId,
    formReturnPage,
    pageName,
    formHasChanges,
    vehicle.vehicleId,
    MileagePage.TIMELINE,
)
/**
 * Page names are plain strings, so a misspelt name still compiles. "REPORTS", "REPORT", "READING"
 * and "JOURNEY_GPS" must match the names used wherever pageName is read.
 */
private fun showReportsPage(pageName: MutableState<String>) = setPageName(pageName, "REPORTS")

@Composable
private fun trackingStatusItem(
    tracking: State<TrackingStatus>,
    activityViewModel: ActivityViewModel,
    currentRoute: AppRoute,
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    currentPage: MileagePage,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) {
    val status = trackingStatusOf(tracking)
    // The action is kept as a callback and only runs when the control is used.
    val onTrackingAction = remember(
        tracking,
        activityViewModel,
        currentRoute,
        nestedReturnRoute,
        nestedReturnPage,
        currentPage,
        routeName,
        pageName,
        menuExpanded,
    ) { { trackingStatusAction(activityViewModel, currentRoute, tracking.value, currentPage, nestedReturnRoute, nestedReturnPage, routeName, pageName, menuExpanded) } }
    // This callback is not remembered, so each recomposition creates a new one. It always opens
    // MILEAGE, whatever the current route.
    val onOpenMileage = {
        openActivitySetup(
            currentRoute,
            currentPage,
            nestedReturnRoute,
            nestedReturnPage,
            routeName,
            pageName,
            menuExpanded,
            AppRoute.MILEAGE,
        )
    }
    CompactTrackingStatusControl(status = status, onTrackingAction = onTrackingAction, onOpenMileage = onOpenMileage)
}

/**
 * Only the report id and page change here. The selected vehicle and the from-review flag keep
 * their previous values.
 */
private fun openReportFromList(
    selectedReportId: MutableState<String>,
    pageName: MutableState<String>,
    reportId: String,
) {
    setSelectedReportId(selectedReportId, reportId)
    setPageName(pageName, "REPORT")
}
private fun notifyNewVehicleFormChanged(formHasChanges: MutableState<Boolean>, changed: Boolean) =
    setFormHasChanges(formHasChanges, changed)
/**
 * The return page is REPORT, so leaving the reading goes back to the report it was opened from.
 */
private fun openClosingReading(
    closing: OdometerReading,
    selectedReadingId: MutableState<String>,
    readingReturnPage: MutableState<String>,
    pageName: MutableState<String>,
) {
    setSelectedReadingId(selectedReadingId, closing.readingId)
    setReadingReturnPage(readingReturnPage, "REPORT")
    setPageName(pageName, "READING")
}
/**
 * The closing reading is removed by its readingId only, and nothing here changes the current page.
 */
private fun deleteClosingReading(mileageViewModel: MileageViewModel, closing: OdometerReading) =
    mileageViewModel.deleteClosingReading(closing.readingId)
private fun compareReport(mileageViewModel: MileageViewModel, report: MileageReport) =
    mileageViewModel.compareActivityForReport(report.mileageReportId)
private fun openCopiedJourney(
    selectedCopiedJourneyId: MutableState<String>,
    pageName: MutableState<String>,
    journeyId: String,
) {
    setSelectedCopiedJourneyId(selectedCopiedJourneyId, journeyId)
    setPageName(pageName, "JOURNEY_GPS")
}
/**
 * MILEAGE is the fixed route passed to openNewVehicle, whatever route the user started from.
 */
private fun addVehicle(
    mileageViewModel: MileageViewModel,
    newVehicleOrigin: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    selectedVehicleId: MutableState<String>,
    formHasChanges: MutableState<Boolean>,
) = openNewVehicle(
    mileageViewModel,
    newVehicleOrigin,
    routeName,
    pageName,
    selectedVehicleId,
    formHasChanges,
    AppRoute.MILEAGE,
)

/**
 * Every selection and view model is handed to navigate, with VEHICLE_DETAILS as the target route.
 */
private fun openVehicleDetailsRoute(
    currentRoute: AppRoute,
    generatorViewModel: LocationGeneratorViewModel,
    mileageViewModel: MileageViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    captureResetToken: MutableIntState,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    selectedVehicleId: MutableState<String>,
    selectedReadingId: MutableState<String>,
    selectedReportId: MutableState<String>,
    selectedCopiedJourneyId: MutableState<String>,
    selectedActivityJourneyRunId: MutableState<String>,
    selectedActivityJourneyId: MutableState<String>,
    reportOpenedFromReview: MutableState<Boolean>,
    menuExpanded: MutableState<Boolean>,
    formHasChanges: MutableState<Boolean>,
    mileageState: State<*>,
) = navigate(
    currentRoute,
    generatorViewModel,
    mileageViewModel,
    provisioningViewModel,
    locationPackagesViewModel,
    captureResetToken,
    routeName,
    pageName,
    selectedVehicleId,
    selectedReadingId,
    selectedReportId,
    selectedCopiedJourneyId,
    selectedActivityJourneyRunId,
    selectedActivityJourneyId,
    reportOpenedFromReview,
    menuExpanded,
    formHasChanges,
    mileageState,
    AppRoute.VEHICLE_DETAILS,
)

private fun openVehicleRoot(
    mileageViewModel: MileageViewModel,
    selectedVehicleId: MutableState<String>,
    formReturnPage: MutableState<MileagePage>,
    pageName: MutableState<String>,
    formHasChanges: MutableState<Boolean>,
    vehicleId: String,
) = openVehicleDetails(mileageViewModel, selectedVehicleId, formReturnPage, pageName, formHasChanges, vehicleId, MileagePage.ROOT)
/**
 * This is the reading path from the root page. It selects the vehicle, marks ROOT as the return
 * page, drops unsaved-form state and clears any pending view-model operation. openClosingReading
 * leaves the vehicle, form flag and operation untouched.
 */
private fun openReadingRoot(
    mileageViewModel: MileageViewModel,
    selectedVehicleId: MutableState<String>,
    selectedReadingId: MutableState<String>,
    readingReturnPage: MutableState<String>,
    pageName: MutableState<String>,
    formHasChanges: MutableState<Boolean>,
    vehicleId: String,
    readingId: String,
) {
    setSelectedVehicleId(selectedVehicleId, vehicleId)
    setSelectedReadingId(selectedReadingId, readingId)
    setReadingReturnPage(readingReturnPage, "ROOT")
    setPageName(pageName, "READING")
    setFormHasChanges(formHasChanges, false)
    mileageViewModel.clearOperation()
}
private fun openActivityRoute(
    currentRoute: AppRoute,
    currentPage: MileagePage,
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) = openActivitySetup(currentRoute, currentPage, nestedReturnRoute, nestedReturnPage, routeName, pageName, menuExpanded, AppRoute.ACTIVITY)
/**
 * Unlike openReportFromList, this path also records the vehicle, sets the from-review flag and
 * tells the view model which vehicle is selected. This keeps view-model data in line with the
 * chosen report's vehicle.
 */
private fun openReportFromReview(
    mileageViewModel: MileageViewModel,
    selectedVehicleId: MutableState<String>,
    selectedReportId: MutableState<String>,
    reportOpenedFromReview: MutableState<Boolean>,
    pageName: MutableState<String>,
    vehicleId: String,
    reportId: String,
) {
    setSelectedVehicleId(selectedVehicleId, vehicleId)
    setSelectedReportId(selectedReportId, reportId)
    setReportOpenedFromReview(reportOpenedFromReview, true)
    setPageName(pageName, "REPORT")
    mileageViewModel.selectVehicle(vehicleId)
}
/**
 * Developer Tools, Location Packages and Private Locations differ only in the child route passed
 * to openSettingsChild.
 */
private fun openDeveloperTools(
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
) = openSettingsChild(nestedReturnRoute, nestedReturnPage, routeName, pageName, AppRoute.DEVELOPER_TOOLS)
/**
 * The server check starts on every visit, after the route has already switched to UPDATES.
 */
private fun openUpdates(
    updateViewModel: UpdateViewModel,
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
) {
    openSettingsChild(nestedReturnRoute, nestedReturnPage, routeName, pageName, AppRoute.UPDATES)
    updateViewModel.checkConfiguredServer()
}
private fun openLocationPackages(
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
) = openSettingsChild(nestedReturnRoute, nestedReturnPage, routeName, pageName, AppRoute.LOCATION_PACKAGES)
private fun openPrivateLocations(
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
) = openSettingsChild(nestedReturnRoute, nestedReturnPage, routeName, pageName, AppRoute.PRIVATE_LOCATIONS)
/**
 * Settings uses the same setup path as the activity and mileage entries, so the current route and
 * page are passed along with the menu state.
 */
private fun openSettings(
    currentRoute: AppRoute,
    currentPage: MileagePage,
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) = openActivitySetup(currentRoute, currentPage, nestedReturnRoute, nestedReturnPage, routeName, pageName, menuExpanded, AppRoute.SETTINGS)
private fun updateUiStateOf(updates: State<UpdateUiState>) = updates.value
private fun installUpdate(updateViewModel: UpdateViewModel, context: Context) =
    updateViewModel.installUpdate(context)
private fun selectSitePackage(
    updateViewModel: UpdateViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    nestedReturnRoute: MutableState<AppRoute>,
    nestedReturnPage: MutableState<MileagePage>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    site: SitePackage,
) {
    // A null download result returns before any navigation, so the route, page and package
    // selection all stay as they were. The package is selected only after the Location Packages
    // screen is opened, with UPDATES passed as the extra route argument.
    val file = updateViewModel.siteDownload(site) ?: return
    openSettingsChild(nestedReturnRoute, nestedReturnPage, routeName, pageName, AppRoute.LOCATION_PACKAGES, AppRoute.UPDATES)
    locationPackagesViewModel.selectDownloadedPackage(site.name, file)
}
