/*
 * One validation finding: a field label such as "row 3 latitude", plus a readable message.
 */
package uk.co.drameren.towertrailmc.provisioning

data class LocationPackageValidationIssue(
    val field: String,
    val message: String
)
