/*
 * Hashes the packages, the optional personal dataset and the locations that matching uses into one
 * SHA-256 hex fingerprint. The fingerprint is computed once when the snapshot is built, so the
 * same inputs give the same fingerprint.
 */
package uk.co.drameren.towertrailmc.domain.activity

import java.security.MessageDigest

data class ActivityMatchingSnapshot(
    val packages: List<ActivityPackageSnapshot>,
    val personal: ActivityPersonalSnapshot?,
    val locations: List<ActivityLocation>,
) {
    val fingerprint: String = MessageDigest.getInstance("SHA-256").let { digest ->
        packages.sortedBy { it.packageId }.forEach {
            digest.update("P|${it.packageId}|${it.packageVersion}|${it.rowsSha256}\n".encodeToByteArray())
        }
        personal?.let {
            digest.update("R|${it.datasetId}|${it.packageVersion}|${it.rowsSha256}\n".encodeToByteArray())
        }
        locations.sortedBy { it.stableKey }.forEach {
            digest.update(
                "L|${it.stableKey}|${it.rawLocationType ?: ""}|${it.gateContinuationRadiusMeters ?: "DEFAULT"}|${it.role}|${it.latitude}|${it.longitude}\n"
                    .encodeToByteArray(),
            )
        }
        digest.digest().toHexString()
    }
}
