/*
 * Holds identity, version and signer digests describing an installed package.
 */
package uk.co.drameren.towertrailmc.ui.updates

data class InstalledApk(
    val applicationId: String,
    val versionName: String,
    val versionCode: Long,
    val signers: Set<String>
)
