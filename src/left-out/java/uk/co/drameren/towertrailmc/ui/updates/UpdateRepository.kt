/*
 * Hashes every signer certificate of a package with SHA-256 into a set of hex strings, and picks
 * the matching PackageManager flag, using the signing-certificate API from Android P onward and
 * the older signatures field before it.
 */
package uk.co.drameren.towertrailmc.ui.updates

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

@OptIn(ExperimentalStdlibApi::class)
private fun signerDigests(info: PackageInfo): Set<String> {
    @Suppress("DEPRECATION")
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        info.signingInfo?.apkContentsSigners
    } else {
        info.signatures
    }.orEmpty()
    return signatures.map { signer ->
        MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).toHexString()
    }.toSet()
}

@Suppress("DEPRECATION")
private fun signingFlags() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    PackageManager.GET_SIGNING_CERTIFICATES
} else {
    PackageManager.GET_SIGNATURES
}
