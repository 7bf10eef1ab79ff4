package uk.co.drameren.towertrailmc.ui.developer

import org.json.JSONException
import org.json.JSONObject
import uk.co.drameren.towertrailmc.provisioning.builder.BuilderProduct
import uk.co.drameren.towertrailmc.provisioning.builder.LocationPackageGenerator
import kotlin.text.Charsets

const val WORKBOOK_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

private val definitionV1Fields = setOf("definitionVersion", "packageId", "displayName", "publisherId", "publisherName", "packageVersion")

internal fun readDefinition(bytes: ByteArray): BuilderProduct {
    val json = try {
        JSONObject(String(bytes, Charsets.UTF_8))
    } catch (e: JSONException) {
        throw IllegalArgumentException("The file is not a TowerTrail package definition.")
    }
    // Only the whole numbers 1 or 2 match here; a quoted "1" or an unknown version is rejected.
    val fields = when (json.opt("definitionVersion")) {
        1 -> definitionV1Fields
        2 -> definitionV1Fields + "productSlug"
        else -> throw IllegalArgumentException("Unsupported package definition version.")
    }
    // Key sets must match exactly, so any missing or extra field rejects the file rather than
    // being ignored.
    require(json.keys().asSequence().toSet() == fields) { "Package definition fields are incomplete or unrecognised." }
    // A field present with a non-text value, such as a number or null, fails here.
    fun text(name: String) = json.opt(name) as? String ?: throw IllegalArgumentException("Package definition field $name must be text.")
    val displayName = text("displayName")
    val publisherId = text("publisherId")
    val publisherName = text("publisherName")
    return BuilderProduct(
        packageId = text("packageId"),
        displayName = displayName,
        publisherId = publisherId,
        publisherName = publisherName,
        packageVersion = text("packageVersion"),
        productSlug = if (json.opt("definitionVersion") == 2) text("productSlug") else LocationPackageGenerator.productSlug(publisherId, displayName),
    )
}

/**
 * This always writes version 2 with an explicit productSlug, so reading the result back keeps the
 * slug unchanged.
 */
internal fun encodeDefinition(product: BuilderProduct): ByteArray = JSONObject()
    .put("definitionVersion", 2)
    .put("packageId", product.packageId)
    .put("displayName", product.displayName)
    .put("publisherId", product.publisherId)
    .put("publisherName", product.publisherName)
    .put("packageVersion", product.packageVersion)
    .put("productSlug", product.productSlug)
    .toString(2)
    .encodeToByteArray()
