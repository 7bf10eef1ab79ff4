/*
 * Adapts a mileage view model into a one-argument callback that passes each ClosingReadingInput
 * unchanged to its saveReading method.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel

private class MileageSaveReading2(private val viewModel: MileageViewModel) : (uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput) -> Unit {
    override fun invoke(input: uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput) = viewModel.saveReading(input)
}
