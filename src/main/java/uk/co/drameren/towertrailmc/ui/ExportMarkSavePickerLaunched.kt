/*
 * Exposes the export view model's markSavePickerLaunched call as a no-argument callback object.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.export.ExportViewModel

internal class ExportMarkSavePickerLaunched(private val viewModel: ExportViewModel) : () -> Unit {
    override fun invoke() = viewModel.markSavePickerLaunched()
}
