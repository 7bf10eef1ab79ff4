/*
 * Turns the activity view model's setNotificationIndicatorEnabled into a Boolean callback that
 * forwards the flag unchanged on each invocation.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel

internal class ActivitySetNotificationIndicatorEnabled(private val viewModel: ActivityViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setNotificationIndicatorEnabled(enabled)
}
