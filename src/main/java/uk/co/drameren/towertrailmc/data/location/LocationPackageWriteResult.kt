/*
 * Sealed write outcome: Written holds the device file name, while Invalid and Failure each hold
 * only a message.
 */
package uk.co.drameren.towertrailmc.data.location

sealed interface LocationPackageWriteResult {
    data class Written(val deviceFileName: String) : LocationPackageWriteResult

    data class Invalid(val message: String) : LocationPackageWriteResult

    data class Failure(val message: String) : LocationPackageWriteResult
}
