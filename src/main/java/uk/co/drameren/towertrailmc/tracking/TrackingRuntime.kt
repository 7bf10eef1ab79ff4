/*
 * Holds the controller and event sink for the whole process, which install sets together, and a
 * shared coroutine scope for receiver work.
 */
package uk.co.drameren.towertrailmc.tracking

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object TrackingRuntime {
    @Volatile
    var controller: TrackingController? = null
        private set

    @Volatile
    var eventSink: TrackingEventSink? = null
        private set

    /**
     * SupervisorJob stops one failed coroutine from cancelling the others, and the work runs on
     * the IO dispatcher.
     */
    internal val receiverScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun install(controller: TrackingController, eventSink: TrackingEventSink) {
        // The sink is written before the controller, so a reader that sees the new controller and
        // then reads eventSink finds the sink already set.
        this.eventSink = eventSink
        this.controller = controller
    }
}
