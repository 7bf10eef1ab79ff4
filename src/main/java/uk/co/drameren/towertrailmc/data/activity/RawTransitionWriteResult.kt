/*
 * Reports how writing a raw transition ended: an inserted or already-present result carries the
 * event id, while a conflict or invalid result carries a message.
 */
package uk.co.drameren.towertrailmc.data.activity

sealed interface RawTransitionWriteResult {
    data class Inserted(val eventId: String) : RawTransitionWriteResult
    data class AlreadyPresent(val eventId: String) : RawTransitionWriteResult
    data class Conflict(val message: String) : RawTransitionWriteResult
    data class Invalid(val message: String) : RawTransitionWriteResult
}
