/*
 * Wraps the update view model's check call as a no-argument callback object.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel

internal class UpdateCheck(private val viewModel: UpdateViewModel) : () -> Unit {
    override fun invoke() = viewModel.check()
}
