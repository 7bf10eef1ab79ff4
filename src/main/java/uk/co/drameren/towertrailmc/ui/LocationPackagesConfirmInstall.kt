/*
 * Wraps the location packages view model's confirmInstall call as a no-argument callback object.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel

internal class LocationPackagesConfirmInstall(private val viewModel: LocationPackagesViewModel) : () -> Unit {
    override fun invoke() = viewModel.confirmInstall()
}
