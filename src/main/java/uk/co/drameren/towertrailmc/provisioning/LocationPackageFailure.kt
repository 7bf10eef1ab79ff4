/*
 * Reasons a location package decode can fail, carried by the decode result's Failure case.
 */
package uk.co.drameren.towertrailmc.provisioning

enum class LocationPackageFailure {
    AUTHENTICATION_FAILED,
    CORRUPT_PACKAGE,
    UNSUPPORTED_ENVELOPE,
    UNSUPPORTED_SCHEMA,
    INVALID_CONTENT,
}
