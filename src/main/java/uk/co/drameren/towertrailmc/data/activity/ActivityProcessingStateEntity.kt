/*
 * Holds one keyed string state value with its last-update time in epoch milliseconds.
 */
package uk.co.drameren.towertrailmc.data.activity

data class ActivityProcessingStateEntity(
    val stateKey: String,
    val stateValue: String,
    val updatedAtEpochMillis: Long,
)
