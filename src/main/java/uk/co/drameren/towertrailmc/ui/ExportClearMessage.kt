/*
 * Wraps the export view model's clearMessage call as a no-argument callback.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.export.ExportViewModel

internal class ExportClearMessage(private val viewModel: ExportViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearMessage()
}
