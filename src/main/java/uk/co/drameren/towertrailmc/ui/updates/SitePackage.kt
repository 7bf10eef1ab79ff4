/*
 * Pairs a site package's file name with its UpdateFile details.
 */
package uk.co.drameren.towertrailmc.ui.updates

data class SitePackage(
    val name: String,
    val file: UpdateFile
)
