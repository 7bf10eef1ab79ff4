package uk.co.drameren.towertrailmc.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.comparisons.maxOf
import uk.co.drameren.towertrailmc.R
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.screens.ContextualHelpButton
import uk.co.drameren.towertrailmc.ui.screens.pageHelp

// Top app bar: a title row with the home button, the page title and the
// contextual help button, plus its actions.
@Composable internal fun TowerTrailAppTopBar(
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
    mileageState: State<MileageUiState>,
    appBarTitle: String,
    currentPage: MileagePage,
) {
                        // The expanded height is the larger of 64dp and 56dp times the font scale.
                        // At scale 1.0 that gives 56dp, so 64dp is used. At 1.3 it gives 72.8dp.
                        // The 56dp term only wins above a scale of about 1.143.
                        TopAppBar(
                        title = {
                            // Home logo button; tapping it requests navigation to the
                            // mileage route.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The home button does not navigate directly. It hands the
                                // unsaved-input flag, the discard dialog state, the selection
                                // state and the view models to requestNavigate, so that call
                                // decides what happens to unsaved mileage input. Any new piece of
                                // navigation state must be passed here and in the actions as well.
                                // Tests find this button by the "home_logo" tag, so renaming the
                                // tag breaks those lookups.
                                IconButton(
                                    onClick = {
                                        requestNavigate(
                                            hasUnsavedMileageInput = hasUnsavedMileageInput,
                                            pendingDiscardRoute = pendingDiscardRoute,
                                            menuExpanded = menuExpanded,
                                            showDiscardDialog = showDiscardDialog,
                                            currentRoute = currentRoute,
                                            generatorViewModel = generatorViewModel,
                                            mileageViewModel = mileageViewModel,
                                            provisioningViewModel = provisioningViewModel,
                                            locationPackagesViewModel = locationPackagesViewModel,
                                            captureResetToken = captureResetToken,
                                            routeName = routeName,
                                            pageName = pageName,
                                            selectedVehicleId = selectedVehicleId,
                                            selectedReadingId = selectedReadingId,
                                            selectedReportId = selectedReportId,
                                            selectedCopiedJourneyId = selectedCopiedJourneyId,
                                            selectedActivityJourneyRunId = selectedActivityJourneyRunId,
                                            selectedActivityJourneyId = selectedActivityJourneyId,
                                            reportOpenedFromReview = reportOpenedFromReview,
                                            formHasChanges = formHasChanges,
                                            mileageState = mileageState,
                                            target = AppRoute.MILEAGE,
                                        )
                                    },
                                    modifier = Modifier.testTag("home_logo"),
                                ) {
                                    // The logo is the button's only content, so its content
                                    // description is the label that accessibility services read
                                    // for the home action.
                                    Image(
                                        painter = painterResource(R.drawable.ic_tower_trail_logo),
                                        contentDescription = stringResource(R.string.nav_back_to_root),
                                        modifier = Modifier.size(40.dp),
                                    )
                                }
                                // This spacer keeps a fixed 12dp gap between the 40dp logo and the
                                // title.
                                Spacer(Modifier.width(12.dp))
                                // weight(1f) gives the title all the width the other children
                                // leave. This pushes the help button to the end of the row, and a
                                // long title takes less room instead of pushing the button out.
                                Text(
                                    text = appBarTitle,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleLarge,
                                )
                                // Contextual help, shown on the root and timeline pages only.
                                if (currentPage == MileagePage.ROOT || currentPage == MileagePage.TIMELINE) {
                                    // pageHelp may return null, and then no help button is drawn,
                                    // even on the root or timeline page. The test tag comes from
                                    // the route's enum name, lowercased with Locale.ROOT. So
                                    // MILEAGE always gives "page_help_mileage", whatever the
                                    // device locale. A locale-sensitive lowercase could change
                                    // letters such as "I" and break tag lookups.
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
                            TowerTrailAppActions(
                                menuExpanded = menuExpanded,
                                hasUnsavedMileageInput = hasUnsavedMileageInput,
                                pendingDiscardRoute = pendingDiscardRoute,
                                showDiscardDialog = showDiscardDialog,
                                currentRoute = currentRoute,
                                generatorViewModel = generatorViewModel,
                                captureResetToken = captureResetToken,
                                routeName = routeName,
                                pageName = pageName,
                                selectedVehicleId = selectedVehicleId,
                                selectedReadingId = selectedReadingId,
                                selectedReportId = selectedReportId,
                                selectedCopiedJourneyId = selectedCopiedJourneyId,
                                selectedActivityJourneyRunId = selectedActivityJourneyRunId,
                                selectedActivityJourneyId = selectedActivityJourneyId,
                                reportOpenedFromReview = reportOpenedFromReview,
                                formHasChanges = formHasChanges,
                                mileageViewModel = mileageViewModel,
                                provisioningViewModel = provisioningViewModel,
                                locationPackagesViewModel = locationPackagesViewModel,
                                mileageState = mileageState,
                            )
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
}
