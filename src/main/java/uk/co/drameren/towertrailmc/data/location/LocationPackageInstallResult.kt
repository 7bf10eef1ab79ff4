/*
 * Sealed set of install outcomes, so a when over them can cover every case; only Installed and
 * FailedPreserved carry data.
 */
package uk.co.drameren.towertrailmc.data.location

sealed interface LocationPackageInstallResult {
    data class Installed(
        val packageId: String,
        val changeKind: PackageChangeKind,
    ) : LocationPackageInstallResult

    /**
     * Data objects are single instances with no fields, and print as their own name.
     */
    data object AlreadyInstalled : LocationPackageInstallResult

    data object Conflict : LocationPackageInstallResult

    data object DowngradeConfirmationRequired : LocationPackageInstallResult

    data class FailedPreserved(
        val message: String,
    ) : LocationPackageInstallResult
}
