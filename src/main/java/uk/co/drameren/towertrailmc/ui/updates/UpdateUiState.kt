/*
 * Immutable update screen state; the defaults describe an idle screen with nothing offered or
 * ready.
 */
package uk.co.drameren.towertrailmc.ui.updates

data class UpdateUiState(
    val address: String, val installedVersion: String,
    val message: String? = null, val busy: Boolean = false,
    val update: ApkRelease? = null, val sites: List<SitePackage> = emptyList(),
    val readyToInstall: Boolean = false
)
