/*
 * Forwards each installation code, as the same CharArray instance, to the location packages view
 * model's submitInstallationCode.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel

internal class LocationPackagesSubmitInstallationCode(private val viewModel: LocationPackagesViewModel) : (CharArray) -> Unit {
    override fun invoke(code: CharArray) = viewModel.submitInstallationCode(code)
}
