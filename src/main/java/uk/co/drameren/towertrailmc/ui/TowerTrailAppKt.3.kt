package uk.co.drameren.towertrailmc.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.navigation.menuRoutes
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel

// Top bar actions: a menu button that opens a dropdown listing every menu route.
@Composable
internal fun RowScope.TowerTrailAppMenuActions(
    hasUnsavedMileageInput: Boolean,
    pendingDiscardRoute: MutableState<AppRoute?>,
    menuExpanded: MutableState<Boolean>,
    showDiscardDialog: MutableState<Boolean>,
    currentRoute: AppRoute,
    generatorViewModel: LocationGeneratorViewModel,
    captureResetToken: MutableIntState,
    routeName: MutableState<String?>,
    pageName: MutableState<String?>,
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
    mileageState: State<MileageState>,
): Unit {
    // The dropdown positions itself against this Box, so it opens from the menu button's top-start
    // corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Keyed on the state holder, so the same lambda instance survives recompositions while
        // that holder is unchanged.
        val onMenuClick = remember(menuExpanded) {
            { menuExpanded.value = true }
        }
        IconButton(
            onClick = onMenuClick,
            modifier = Modifier.testTag("menu_button"),
        ) {
            Icon(
                imageVector = Icons.Default.Menu,
                contentDescription = "Open Menu",
            )
        }
        // Reading menuExpanded.value here makes the menu show or hide whenever the state flips.
        // Dismissal by an outside tap or back press only clears the flag.
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = remember(menuExpanded) {
                { menuExpanded.value = false }
            },
        ) {
            // Each item's handler is keyed on its route and every argument. A change to any of
            // them, such as hasUnsavedMileageInput or currentRoute, rebuilds it, so a click never
            // navigates with stale values.
            menuRoutes.forEach { route ->
                val onRouteClick = remember(route,hasUnsavedMileageInput,pendingDiscardRoute,menuExpanded,showDiscardDialog,currentRoute,generatorViewModel,captureResetToken,routeName,pageName,selectedVehicleId,selectedReadingId,selectedReportId,selectedCopiedJourneyId,selectedActivityJourneyRunId,selectedActivityJourneyId,reportOpenedFromReview,formHasChanges,mileageViewModel,provisioningViewModel,locationPackagesViewModel,mileageState) {
                    {
                        // Menu clicks go through TowerTrailAppRequestNavigate with the full screen
                        // state rather than switching routes here.
                        TowerTrailAppRequestNavigate(
                            hasUnsavedMileageInput,
                            pendingDiscardRoute,
                            menuExpanded,
                            showDiscardDialog,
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
                            formHasChanges,
                            mileageState,
                            route,
                        )
                    }
                }
                // The test tag comes from the route's name in lowercase, so a route named FOO gets
                // the tag "menu_foo".
                DropdownMenuItem(
                    text = {
                        Text(route.title)
                    },
                    onClick = onRouteClick,
                    modifier = Modifier.testTag("menu_${route.name.lowercase()}"),
                )
            }
        }
    }
}
