/*
 * Sealed set of outcomes for writing one location evidence record: Inserted and AlreadyPresent
 * carry the evidence id, while Invalid and Conflict carry a message.
 */
package uk.co.drameren.towertrailmc.data.activity

sealed interface LocationEvidenceWriteResult {
    data class Inserted(val evidenceId: String) : LocationEvidenceWriteResult
    data class AlreadyPresent(val evidenceId: String) : LocationEvidenceWriteResult
    data class Invalid(val message: String) : LocationEvidenceWriteResult
    data class Conflict(val message: String) : LocationEvidenceWriteResult
}
