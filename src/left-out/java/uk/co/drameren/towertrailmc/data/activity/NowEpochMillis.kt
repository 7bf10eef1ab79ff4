/*
 * A no-argument function object that returns the current wall-clock time in epoch milliseconds.
 */
package uk.co.drameren.towertrailmc.data.activity

private object NowEpochMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
