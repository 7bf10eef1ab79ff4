/*
 * Packages a tracking-toggle action as a no-argument callback object. The constructor captures a
 * view model, the current route and page, a tracking status holder and several mutable UI state
 * holders. Each invocation passes all of them by name to toggleTracking.
 */
package uk.co.drameren.towertrailmc.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute

private class ActivityToggleTracking(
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
     * Route and page are fixed values captured at construction. The state holders are passed as
     * references, so toggleTracking sees and can change their values as they stand at call time.
     */
    override fun invoke() = toggleTracking(
        activityViewModel = activityViewModel,
        currentRoute = currentRoute,
        tracking = tracking,
        currentPage = currentPage,
        nestedReturnRoute = nestedReturnRoute,
        nestedReturnPage = nestedReturnPage,
        routeName = routeName,
        pageName = pageName,
        menuExpanded = menuExpanded,
    )
}
