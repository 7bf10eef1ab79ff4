/*
 * Gives a journey's timing context as either normal hours or out of hours.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class JourneyTimingContext {
    NORMAL_HOURS,
    OUT_OF_HOURS,
}
