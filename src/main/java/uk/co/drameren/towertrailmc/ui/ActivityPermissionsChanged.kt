/*
 * Exposes the activity view model's permissionsChanged call as a no-argument callback object.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel

internal class ActivityPermissionsChanged(private val viewModel: ActivityViewModel) : () -> Unit {
    override fun invoke() = viewModel.permissionsChanged()
}
