/*
 * Carries the outcome of decoding a location package: the decoded package on success, or a single
 * failure reason.
 */
package uk.co.drameren.towertrailmc.provisioning

sealed interface LocationPackageDecodeResult {
    data class Success(
        val locationPackage: LocationPackage,
    ) : LocationPackageDecodeResult

    data class Failure(
        val reason: LocationPackageFailure,
    ) : LocationPackageDecodeResult
}
