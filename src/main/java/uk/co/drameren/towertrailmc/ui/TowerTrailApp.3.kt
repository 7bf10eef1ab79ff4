package uk.co.drameren.towertrailmc.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel

// Confirm actions of the personal setup offer: each closes the offer and opens the private locations screen.
@Composable
private fun SetupConfirmButtons(
    setupPreferences: SharedPreferences,
    hasUnsavedMileageInput: Boolean,
    pendingDiscardRoute: MutableState<AppRoute?>,
    menuExpanded: MutableState<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
    currentRoute: AppRoute,
    generatorViewModel: LocationGeneratorViewModel,
    captureResetToken: MutableIntState,
    routeName: MutableState<String?>,
    pageName: MutableState<MileagePage?>,
    selectedVehicleId: MutableState<String?>,
    selectedReadingId: MutableState<String?>,
    selectedReportId: MutableState<String?>,
    selectedCopiedJourneyId: MutableState<String?>,
    selectedActivityJourneyRunId: MutableState<String?>,
    selectedActivityJourneyId: MutableState<String?>,
    reportOpenedFromReview: MutableState<Boolean>,
    formHasChanges: MutableState<Boolean>,
    mileageViewModel: MileageViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    mileageState: State<MileageUiState>,
    setupOffered: MutableState<Boolean>
) {
    Column {
        // dismissSetup runs before requestNavigate, so the offer is closed whatever
        // requestNavigate then does with unsaved mileage input. The selected-id arguments are all
        // MutableState<String?> and passed by position, so their order must match
        // requestNavigate's parameter list exactly.
        TextButton(
            onClick = {
                dismissSetup(setupPreferences, setupOffered)
                requestNavigate(
                    hasUnsavedMileageInput, pendingDiscardRoute, menuExpanded, showDiscardDialog, currentRoute,
                    generatorViewModel, mileageViewModel, provisioningViewModel, locationPackagesViewModel,
                    captureResetToken, routeName, pageName, selectedVehicleId, selectedReadingId,
                    selectedReportId, selectedCopiedJourneyId, selectedActivityJourneyRunId,
                    selectedActivityJourneyId, reportOpenedFromReview, formHasChanges, mileageState,
                    AppRoute.PRIVATE_LOCATIONS
                )
            }
        ) { Text("Set up") }
        // Same two calls and target route as "Set up"; only the label differs, so a change to one
        // onClick should be made to both.
        TextButton(
            onClick = {
                dismissSetup(setupPreferences, setupOffered)
                requestNavigate(
                    hasUnsavedMileageInput, pendingDiscardRoute, menuExpanded, showDiscardDialog, currentRoute,
                    generatorViewModel, mileageViewModel, provisioningViewModel, locationPackagesViewModel,
                    captureResetToken, routeName, pageName, selectedVehicleId, selectedReadingId,
                    selectedReportId, selectedCopiedJourneyId, selectedActivityJourneyRunId,
                    selectedActivityJourneyId, reportOpenedFromReview, formHasChanges, mileageState,
                    AppRoute.PRIVATE_LOCATIONS
                )
            }
        ) { Text("Add private locations") }
    }
}

/**
 * Closes the offer without navigating, leaving the current route and all selection state
 * untouched.
 */
@Composable
private fun SetupLaterButton(
    setupPreferences: SharedPreferences,
    setupOffered: MutableState<Boolean>
) {
    // The test tag is the lookup key for this button; renaming it breaks anything that finds the
    // button by "personal_setup_later".
    TextButton(
        onClick = { dismissSetup(setupPreferences, setupOffered) },
        modifier = Modifier.testTag("personal_setup_later")
    ) { Text("Later") }
}

/**
 * Forwards every argument to requestBack unchanged and in the same order. The arguments are
 * positional, and several share a type (the MutableState<MileagePage?> and MutableState<String?>
 * groups), so a swapped pair would still compile but pass the wrong state.
 */
private fun handleBackRequest(
    hasUnsavedMileageInput: Boolean,
    pendingDiscardRoute: MutableState<AppRoute?>,
    showDiscardDialog: MutableState<Boolean>,
    mileageViewModel: MileageViewModel,
    currentPage: MileagePage?,
    onExit: () -> Unit,
    nestedRoutes: Set<AppRoute>,
    currentRoute: AppRoute?,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    generatorViewModel: LocationGeneratorViewModel,
    formHasChanges: MutableState<Boolean>,
    newVehicleOrigin: MutableState<EditVehicleOrigin>,
    routeName: MutableState<String?>,
    pageName: MutableState<MileagePage?>,
    formReturnPage: MutableState<MileagePage?>,
    readingReturnPage: MutableState<MileagePage?>,
    reportOpenedFromReview: MutableState<Boolean>,
    nestedReturnRoute: MutableState<AppRoute?>,
    nestedReturnPage: MutableState<MileagePage?>,
    selectedActivityJourneyRunId: MutableState<String?>,
    selectedActivityJourneyId: MutableState<String?>
) = requestBack(
    hasUnsavedMileageInput, pendingDiscardRoute, showDiscardDialog, mileageViewModel, currentPage, onExit,
    nestedRoutes, currentRoute, provisioningViewModel, locationPackagesViewModel, generatorViewModel,
    formHasChanges, newVehicleOrigin, routeName, pageName, formReturnPage, readingReturnPage,
    reportOpenedFromReview, nestedReturnRoute, nestedReturnPage, selectedActivityJourneyRunId,
    selectedActivityJourneyId
)
