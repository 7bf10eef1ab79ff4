/*
 * Bundles a maximum fix age and a maximum accuracy, each paired with its own inclusive flag.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class GateGpsRules(
    val maxFixAgeMillis: Long,
    val maxFixAgeInclusive: Boolean,
    val maxAccuracyMeters: Double,
    val maxAccuracyInclusive: Boolean,
)
