/*
 * Checks an update server address and parses the server's JSON catalogue into an optional APK
 * release and site packages. Each rule is enforced by require or by the JSON getters, so bad input
 * throws instead of returning a partial catalogue.
 */
package uk.co.drameren.towertrailmc.ui.updates

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

data class UpdateCatalogue(
    val apk: ApkRelease?,
    val sitePackages: List<SitePackage>
)

internal const val MAX_MANIFEST_BYTES = 128 * 1024
internal const val APK_MIME_TYPE = "application/vnd.android.package-archive"
/**
 * 256 MiB upper bound on an APK's declared size.
 */
private const val MAX_APK_BYTES = 256L * 1024L * 1024L
/**
 * Lowercase hex only, and matches checks the whole string, so it needs exactly 64 characters.
 */
private val sha256Pattern = Regex("[a-f0-9]{64}")
/**
 * A letter or digit, up to 119 more name characters, then .ttloc in any case, so a name is at most
 * 126 characters.
 */
private val siteNamePattern = Regex("[A-Za-z0-9][A-Za-z0-9._ -]{0,119}\\.ttloc", RegexOption.IGNORE_CASE)

fun updateServerAddress(input: String, allowLoopback: Boolean): URI {
    // A string that URI cannot parse becomes null, and the require below then fails with its
    // message.
    val uri = runCatching { URI(input.trim()) }.getOrNull()
    val secure = uri?.scheme.equals("https", ignoreCase = true)
    // Plain HTTP is only accepted for the loopback address, and only when allowed.
    val development = allowLoopback &&
        uri?.scheme.equals("http", ignoreCase = true) &&
        uri?.host == "127.0.0.1"
    // A port of -1 means none was given. User info, query and fragment are all refused.
    require(uri != null && (secure || development) && !uri.host.isNullOrBlank() &&
        uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null &&
        (uri.port == -1 || uri.port in 1..65_535)) {
        "Enter the update server's HTTPS address, such as https://updates.example.com."
    }
    val normalised = uri.toASCIIString().trimEnd('/') + "/"
    return URI(normalised)
}

fun readCatalogue(text: String): UpdateCatalogue {
    val root = JSONObject(text)
    require(root.getInt("schemaVersion") == 1)
    val apk = if (!root.has("apk") || root.isNull("apk")) null else {
        val value = root.getJSONObject("apk")
        val applicationId = value.getString("applicationId")
        val versionCode = value.getLong("versionCode")
        val versionName = value.getString("versionName")
        val signers = value.getJSONArray("signerSha256")
        require(applicationId.isNotBlank() && applicationId.length <= 255 && versionCode in 1..Int.MAX_VALUE)
        require(versionName.isNotBlank() && versionName.length <= 100 && versionName.none(Char::isISOControl))
        require(signers.length() in 1..8)
        // The count is checked before toSet, so duplicate digests pass and leave a smaller set.
        val signerSet = (0 until signers.length()).map { signers.getString(it).also { signer ->
            require(sha256Pattern.matches(signer))
        } }.toSet()
        ApkRelease(
            applicationId,
            versionCode,
            versionName,
            signerSet,
            value.file(MAX_APK_BYTES)
        )
    }
    val siteArray = root.getJSONArray("sitePackages")
    require(siteArray.length() <= 128)
    return UpdateCatalogue(apk, (0 until siteArray.length()).map { index ->
        val value = siteArray.getJSONObject(index)
        val name = value.getString("name")
        require(siteNamePattern.matches(name))
        SitePackage(name, value.file(32L * 1024 * 1024))
    })
}

/**
 * Shared by APK and site entries. Only the size limit differs: 256 MiB for an APK and 32 MiB for a
 * site package.
 */
private fun JSONObject.file(limit: Long): UpdateFile {
    val sha256 = getString("sha256")
    val size = getLong("sizeBytes")
    require(sha256Pattern.matches(sha256) && size in 1..limit)
    return UpdateFile(sha256, size)
}
