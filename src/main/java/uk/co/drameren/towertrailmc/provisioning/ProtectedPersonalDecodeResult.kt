/*
 * Carries a decode outcome: either the decoded package or a LocationPackageFailure reason.
 */
package uk.co.drameren.towertrailmc.provisioning

sealed interface ProtectedPersonalDecodeResult {
    data class Success(
        val personalPackage: ProtectedPersonalPackage,
    ) : ProtectedPersonalDecodeResult

    data class Failure(
        val reason: LocationPackageFailure,
    ) : ProtectedPersonalDecodeResult
}
