package uk.co.drameren.towertrailmc.tracking

/**
 * Both calls suspend, so they must be called from a coroutine.
 */
internal interface TransitionSubscription {
    suspend fun register()
    suspend fun unregister()
}
