/*
 * Holds one issue as a field name paired with its message.
 */
package uk.co.drameren.towertrailmc.domain.mileage

data class ValidationIssue(
    val field: String,
    val message: String,
)
