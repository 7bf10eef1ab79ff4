/*
 * Turns the update view model's editAddress into a String callback that forwards each address
 * unchanged.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel

internal class UpdateEditAddress(private val viewModel: UpdateViewModel) : (String) -> Unit {
    override fun invoke(address: String) = viewModel.editAddress(address)
}
