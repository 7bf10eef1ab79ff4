/*
 * Exposes System.currentTimeMillis as a () -> Long function object.
 */
package uk.co.drameren.towertrailmc.data.activity

internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
