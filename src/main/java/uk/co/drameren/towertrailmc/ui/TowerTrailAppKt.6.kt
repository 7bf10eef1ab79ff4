package uk.co.drameren.towertrailmc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel

// Confirms discarding unsaved changes: closes the dialog, then either goes back or opens the pending route.
@Composable
private fun DiscardConfirmButton(
    mileageViewModel: MileageViewModel,
    provisioningViewModel: ProvisioningViewModel,
    locationPackagesViewModel: LocationPackagesViewModel,
    generatorViewModel: LocationGeneratorViewModel,
    onExit: () -> Unit,
    nestedRoutes: Set<AppRoute>,
    currentRoute: AppRoute,
    currentPage: MileagePage,
    mileageState: State<uk.co.drameren.towertrailmc.core.model.MileageUiState>,
    showDiscardDialog: MutableState<Boolean>,
    pendingDiscardRoute: MutableState<String?>,
    formHasChanges: MutableState<Boolean>,
    routeName: MutableState<String>,
    pageName: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
    captureResetToken: MutableIntState,
    selectedVehicleId: MutableState<String?>,
    selectedReadingId: MutableState<String?>,
    selectedReportId: MutableState<String?>,
    selectedCopiedJourneyId: MutableState<String?>,
    selectedActivityJourneyRunId: MutableState<String?>,
    selectedActivityJourneyId: MutableState<String?>,
    reportOpenedFromReview: MutableState<Boolean>,
    readingReturnPage: MutableState<MileagePage>,
    formReturnPage: MutableState<MileagePage>,
    newVehicleOrigin: MutableState<String?>,
    nestedReturnRoute: MutableState<AppRoute?>,
    nestedReturnPage: MutableState<MileagePage?>,
) {
    // The pending route is read before it is cleared, since clearing it first would always take
    // the back branch. The dialog is closed before any navigation runs.
    TextButton(
        onClick = {
            val continuation = getPendingDiscardRoute(pendingDiscardRoute)
            setShowDiscardDialog(
                showDiscardDialog, false
            )
            setPendingDiscardRoute(pendingDiscardRoute, null)
            if (continuation == null) {
                // A null pending route means the dialog was raised by a back action, so discarding
                // finishes that back step.
                goBackImmediately(mileageViewModel=mileageViewModel, currentPage=currentPage, onExit=onExit, nestedRoutes=nestedRoutes, currentRoute=currentRoute, provisioningViewModel=provisioningViewModel, locationPackagesViewModel=locationPackagesViewModel, generatorViewModel=generatorViewModel, formHasChanges=formHasChanges, newVehicleOrigin=newVehicleOrigin, routeName=routeName, pageName=pageName, formReturnPage=formReturnPage, readingReturnPage=readingReturnPage, reportOpenedFromReview=reportOpenedFromReview, nestedReturnRoute=nestedReturnRoute, nestedReturnPage=nestedReturnPage, selectedActivityJourneyRunId=selectedActivityJourneyRunId, selectedActivityJourneyId=selectedActivityJourneyId)
            } else {
                // The pending route is stored as an AppRoute constant name. valueOf throws
                // IllegalArgumentException for any other string.
                navigate(currentRoute=currentRoute, generatorViewModel=generatorViewModel, mileageViewModel=mileageViewModel, provisioningViewModel=provisioningViewModel, locationPackagesViewModel=locationPackagesViewModel, captureResetToken=captureResetToken, routeName=routeName, pageName=pageName, selectedVehicleId=selectedVehicleId, selectedReadingId=selectedReadingId, selectedReportId=selectedReportId, selectedCopiedJourneyId=selectedCopiedJourneyId, selectedActivityJourneyRunId=selectedActivityJourneyRunId, selectedActivityJourneyId=selectedActivityJourneyId, reportOpenedFromReview=reportOpenedFromReview, menuExpanded=menuExpanded, formHasChanges=formHasChanges, mileageState=mileageState, route=AppRoute.valueOf(continuation))
            }
        }
    ) {
        // The label is chosen from the pending route when the dialog is composed. Only "MILEAGE"
        // gets the longer wording.
        Text(
            text = if (getPendingDiscardRoute(pendingDiscardRoute) == "MILEAGE") "Discard changes and go to Mileage Entry" else "Discard"
        )
    }
}

@Composable
private fun DiscardCancelButton(
    showDiscardDialog: MutableState<Boolean>,
    pendingDiscardRoute: MutableState<String?>,
) {
    // Cancel clears the pending route as well as closing the dialog, so a later confirm cannot
    // reuse a stale destination.
    TextButton(
        onClick = {
            setShowDiscardDialog(
                showDiscardDialog, false
            )
            setPendingDiscardRoute(pendingDiscardRoute, null)
        }
    ) {
        Text("Cancel")
    }
}

@Composable
private fun ThreeBarMenuIcon() {
    Column(
        modifier = Modifier.width(24.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Three 2dp bars with two 5dp gaps give an icon 24dp wide and 16dp tall (3 × 2 + 2 × 5).
        repeat(3) {
            HorizontalDivider(
                thickness = 2.dp,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
