/*
 * Exposes System.currentTimeMillis as a () -> Long function object for clock parameters.
 */
package uk.co.drameren.towertrailmc.data.mileage

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
