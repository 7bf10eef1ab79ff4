/*
 * Registers and unregisters transition updates through suspending calls.
 */
package uk.co.drameren.towertrailmc.tracking

interface TransitionSubscription {
    suspend fun register()
    suspend fun unregister()
}
