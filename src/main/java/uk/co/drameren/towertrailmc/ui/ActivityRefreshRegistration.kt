/*
 * Exposes the activity view model's refreshRegistration call as a reusable no-argument callback
 * object.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel

internal class ActivityRefreshRegistration(private val viewModel: ActivityViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshRegistration()
}
