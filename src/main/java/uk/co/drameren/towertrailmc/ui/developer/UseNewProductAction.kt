/*
 * Wraps useNewProduct as a function object called without arguments.
 */
package uk.co.drameren.towertrailmc.ui.developer

internal class UseNewProductAction(
    private val receiver: LocationGeneratorViewModel
) : () -> Unit {
    override fun invoke() {
        receiver.useNewProduct()
    }
}
