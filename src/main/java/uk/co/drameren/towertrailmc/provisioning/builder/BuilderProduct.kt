/*
 * Holds a location package's identity; validate enforces the UUID, two-digit version, slug and
 * text-length rules, and nextVersion validates before it bumps the version.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import java.util.UUID

internal data class BuilderProduct(
    val packageId: String,
    val displayName: String,
    val publisherId: String,
    val publisherName: String,
    val packageVersion: String,
    val productSlug: String,
) {
    fun validate() {
        val canonicalPackageId = runCatching {
            UUID.fromString(packageId).toString()
        }.getOrNull()
        // Parsing and then printing again rejects short forms such as 1-2-3-4-5, which parse but
        // print as 00000001-0002-0003-0004-000000000005; a failed parse gives null, which never
        // matches.
        require(canonicalPackageId.equals(packageId, ignoreCase = true)) {
            "Package ID must be a UUID."
        }
        require(VERSION.matches(packageVersion)) { "Package version must be 01 through 99." }
        require(SLUG.matches(productSlug) && productSlug.length <= 80) {
            "The package definition has an invalid product slug."
        }
        requireBounded(displayName, "Package name")
        requireBounded(publisherId, "Publisher ID")
        requireBounded(publisherName, "Publisher name")
    }

    fun nextVersion(): BuilderProduct {
        validate()
        val next = packageVersion.toInt() + 1
        // The validation above guarantees a number that parses; 09 becomes 10, while 99 gives 100
        // and fails.
        require(next in 1..99) { "This package has reached version 99." }
        return copy(packageVersion = next.toString().padStart(2, '0'))
    }

    private fun requireBounded(value: String, label: String) {
        require(value.isNotBlank()) { "$label is required." }
        // The limit is 8192 UTF-8 bytes, so a multi-byte character counts more than once.
        require(value.encodeToByteArray().size <= 8 * 1024) { "$label is too long." }
    }

    private companion object {
        val VERSION = Regex("0[1-9]|[1-9][0-9]")
        val SLUG = Regex("[A-Z0-9]+(?:-[A-Z0-9]+)*")
    }
}
