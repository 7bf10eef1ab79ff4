/*
 * Catalogue entry for an APK: identity, version, signer digests and file.
 */
package uk.co.drameren.towertrailmc.ui.updates

data class ApkRelease(
    val applicationId: String,
    val versionCode: Long,
    val versionName: String,
    val signers: Set<String>,
    val file: UpdateFile
)
