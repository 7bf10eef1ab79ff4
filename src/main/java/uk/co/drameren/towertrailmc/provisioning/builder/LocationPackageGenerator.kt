/*
 * Builds new product identities and turns a workbook and a product into a package byte array
 * protected by the installation code. newProduct trims its inputs, assigns a random UUID and
 * version 01, derives the slug through productSlug and slugToken, and then validates. create
 * checks the product, the rows, the update rule and the code length, then builds and normalizes
 * the manifest and rows and encodes them. It decodes the result again and returns it only if it
 * matches.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import uk.co.drameren.towertrailmc.provisioning.LocationPackage
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult
import uk.co.drameren.towertrailmc.provisioning.LocationPackageManifest
import uk.co.drameren.towertrailmc.provisioning.LocationPackageValidation

private const val MAX_PRODUCT_SLUG = 80

internal object LocationPackageGenerator {
    fun newProduct(displayName: String, publisherId: String, publisherName: String): BuilderProduct {
        val packageId = UUID.randomUUID().toString()
        val normalizedDisplayName = displayName.trim()
        val normalizedPublisherId = publisherId.trim()
        val normalizedPublisherName = publisherName.trim()
        val product = BuilderProduct(
            packageId = packageId,
            displayName = normalizedDisplayName,
            publisherId = normalizedPublisherId,
            publisherName = normalizedPublisherName,
            packageVersion = "01",
            productSlug = productSlug(normalizedPublisherId, normalizedDisplayName),
        )
        product.validate()
        return product
    }

    fun productSlug(publisherId: String, displayName: String): String {
        val publisher = slugToken(publisherId, "Publisher ID")
        val packageName = slugToken(displayName, "Package name")
        // Publisher acme and name Café Tour! give ACME-CAFE-TOUR; neither token is empty, so the
        // slug has the hyphen-separated groups that validate expects.
        val productSlug = "$publisher-$packageName"
        require(productSlug.length <= MAX_PRODUCT_SLUG) {
            "Publisher ID and package name produce a filename longer than 80 characters."
        }
        return productSlug
    }

    fun create(workbook: BuilderWorkbook, product: BuilderProduct, code: CharArray): ByteArray {
        product.validate()
        require(workbook.rows.isNotEmpty()) { "The workbook has no location rows." }
        // A workbook without the LOCATION_ID column is accepted only for a first version, and
        // every later version must come from the prepared workbook.
        require(workbook.hasLocationIdColumn || product.packageVersion == "01") {
            "For an update, choose the prepared workbook with its LOCATION_ID column."
        }
        require(code.size >= LocationPackageCodec.MIN_INSTALLATION_CODE_LENGTH) {
            "The installation code needs at least 12 characters."
        }
        val plain = LocationPackageCodec.normalize(
            LocationPackage(
                manifest = LocationPackageManifest(
                    packageId = product.packageId,
                    packageVersion = product.packageVersion,
                    schemaVersion = LocationPackageValidation.CURRENT_SCHEMA_VERSION,
                    displayName = product.displayName,
                    publisherId = product.publisherId,
                    publisherName = product.publisherName,
                    createdAtEpochMillis = System.currentTimeMillis(),
                    sourceSha256 = workbook.sourceSha256,
                    warnings = manifestWarnings(workbook.warnings),
                ),
                rows = workbook.rows,
            ),
        )
        val encoded = LocationPackageCodec.encodeProtected(plain, code)
        var committed = false
        try {
            // Decode the freshly encoded package to make sure it round-trips unchanged.
            val decoded = LocationPackageCodec.decodeProtected(encoded, code)
            // The decoded package is compared with the normalized one, so a non-success result or
            // any difference after encoding and decoding fails here.
            require(decoded is LocationPackageDecodeResult.Success && decoded.locationPackage == plain) {
                "The generated package did not pass verification."
            }
            committed = true
            return encoded
        } finally {
            // Any exception before committed is set, including a failure of the require above,
            // zeroes the encoded bytes so that a rejected package is not left in memory.
            if (!committed) {
                encoded.fill(0)
            }
        }
    }

    private fun slugToken(value: String, label: String): String {
        val ascii = Normalizer.normalize(value.trim(), Normalizer.Form.NFKD)
            .replace(Regex("\\p{M}+"), "")
            .uppercase(Locale.ROOT)
        // Each run of characters outside A-Z and 0-9 becomes one hyphen, and hyphens at the ends
        // are dropped: " -Tour  Two- " gives TOUR-TWO.
        val slug = ascii.replace(Regex("[^A-Z0-9]+"), "-").trim('-')
        require(slug.isNotEmpty()) { "$label must contain at least one letter or number." }
        return slug
    }

    // Caps the warning list, replacing the overflow with a single summary line.
    private fun manifestWarnings(warnings: List<String>): List<String> {
        // With a limit of 5 and 8 warnings, the first 4 are kept and the fifth entry reads "4
        // additional workbook warnings.", so the list holds exactly the limit.
        val limit = LocationPackageValidation.MAX_WARNINGS
        if (warnings.size <= limit) return warnings
        val omitted = warnings.size - (limit - 1)
        return warnings.take(limit - 1) +
            "$omitted additional workbook warnings."
    }
}
