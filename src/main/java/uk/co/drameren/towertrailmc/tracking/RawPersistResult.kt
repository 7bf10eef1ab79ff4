/*
 * Outcome of persisting one raw captured transition through TrackingEventSink.
 */
package uk.co.drameren.towertrailmc.tracking

enum class RawPersistResult {
    INSERTED,
    ALREADY_PRESENT,
    REJECTED,
}
