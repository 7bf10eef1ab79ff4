/*
 * Captures a view model, the current route and page, a tracking status holder and mutable UI state
 * holders. Each time this no-argument callback is invoked, it forwards them to toggleTracking.
 */
package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute

private class ActivityToggleTracking2(
    private val activityViewModel: ActivityViewModel,
    private val currentRoute: AppRoute,
    private val tracking: State<TrackingStatus>,
    private val currentPage: MileagePage,
    private val nestedReturnRoute: MutableState<String>,
    private val nestedReturnPage: MutableState<String>,
    private val routeName: MutableState<String>,
    private val pageName: MutableState<String>,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The arguments are positional, so their order must match toggleTracking's parameter order.
     * Swapping any of the four MutableState<String> arguments would still compile, because they
     * share a type.
     */
    override fun invoke() = toggleTracking(activityViewModel, currentRoute, tracking, currentPage, nestedReturnRoute, nestedReturnPage, routeName, pageName, menuExpanded)
}
