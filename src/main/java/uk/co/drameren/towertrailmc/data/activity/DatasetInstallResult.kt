/*
 * Models every install outcome as a closed set of cases: success carries the installed
 * DatasetMetadata, two cases carry no data, and the two error cases each carry a message text.
 */
package uk.co.drameren.towertrailmc.data.activity

/** Outcome of installing a protected Personal database (ActivityLocationRepository.replaceProtectedPersonal). */
sealed interface DatasetInstallResult {
    data class Installed(val metadata: DatasetMetadata) : DatasetInstallResult
    data object AlreadyInstalled : DatasetInstallResult
    data object DatasetConflict : DatasetInstallResult
    data class Invalid(val message: String) : DatasetInstallResult
    data class Failure(val message: String) : DatasetInstallResult
}
