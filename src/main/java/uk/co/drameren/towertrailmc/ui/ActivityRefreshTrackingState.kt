/*
 * Lets the activity view model's refreshTrackingState be passed around as a no-argument callback.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel

internal class ActivityRefreshTrackingState(private val viewModel: ActivityViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshTrackingState()
}
