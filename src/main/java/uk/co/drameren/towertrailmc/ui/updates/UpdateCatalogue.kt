package uk.co.drameren.towertrailmc.ui.updates

/**
 * apk may be null, and sitePackages may be empty.
 */
data class UpdateCatalogue(
    val apk: ApkRelease?,
    val sitePackages: List<SitePackage>
)
