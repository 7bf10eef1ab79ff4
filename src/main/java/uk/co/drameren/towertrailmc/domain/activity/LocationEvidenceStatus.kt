/*
 * Gives the status of location evidence as captured or as one of four outcomes where no location
 * was captured.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class LocationEvidenceStatus {
    CAPTURED,
    MISSING_PERMISSION,
    TIMEOUT,
    UNAVAILABLE,
    FAILED,
}
