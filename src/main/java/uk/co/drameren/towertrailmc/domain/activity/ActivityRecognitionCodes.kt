/*
 * Integer codes for activity types and for enter/exit transitions, the sets of supported codes,
 * and readable names for each.
 */
package uk.co.drameren.towertrailmc.domain.activity

object ActivityRecognitionCodes {
    const val IN_VEHICLE = 0
    const val ON_BICYCLE = 1
    const val STILL = 3
    const val WALKING = 7
    const val RUNNING = 8
    /**
     * ENTER and EXIT reuse the values 0 and 1, which IN_VEHICLE and ON_BICYCLE also use, so a code
     * means something only alongside its kind.
     */
    const val ENTER = 0
    const val EXIT = 1

    val supportedActivityTypes: Set<Int> =
        setOf(IN_VEHICLE, ON_BICYCLE, STILL, WALKING, RUNNING)
    val supportedTransitionTypes: Set<Int> = setOf(ENTER, EXIT)

    /**
     * An unlisted code gets a generated name, so 2 gives UNKNOWN_ACTIVITY_2.
     */
    fun activityName(code: Int): String = when (code) {
        IN_VEHICLE -> "IN_VEHICLE"
        ON_BICYCLE -> "ON_BICYCLE"
        WALKING -> "WALKING"
        RUNNING -> "RUNNING"
        STILL -> "STILL"
        else -> "UNKNOWN_ACTIVITY_$code"
    }

    fun transitionName(code: Int): String = when (code) {
        ENTER -> "ENTER"
        EXIT -> "EXIT"
        else -> "UNKNOWN_TRANSITION_$code"
    }
}
