/*
 * Adapts a mileage view model into a ClosingReadingInput callback that passes each input unchanged
 * to saveReading on that view model.
 */
package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel

internal class MileageSaveReading(private val viewModel: MileageViewModel) : (ClosingReadingInput) -> Unit {
    override fun invoke(input: ClosingReadingInput) = viewModel.saveReading(input)
}
