/*
 * Handles updates from a remote server. The server address is saved to private preferences. check
 * fetches and parses the manifest, and downloadSite and downloadApk fetch files named by their
 * digest, verifying size and SHA-256 while streaming. An APK is accepted only if its package name,
 * advertised version, newer version code and signer digests all match the installed app read once
 * through installed. installerIntent then hands the verified file to a system installer through a
 * FileProvider URI. Network work runs on Dispatchers.IO and checks for cancellation between reads.
 */
package uk.co.drameren.towertrailmc.ui.updates

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UpdateRepository(private val context: Context) {
    private val packageManager = context.packageManager
    private val preferences = context.getSharedPreferences("update_server", Context.MODE_PRIVATE)

    /**
     * Read once on first access, so every later APK check compares against the same snapshot of
     * the running installation.
     */
    val installed by lazy { installedApk() }
    /**
     * Empty when nothing has been saved; a saved value never ends in '/'.
     */
    val configuredAddress: String get() = preferences.getString("address", "") ?: ""

    /**
     * Validation is delegated to updateServerAddress, which is told whether this build is
     * debuggable. The caller gets the parsed URI unchanged, while the stored string has trailing
     * slashes trimmed.
     */
    fun setAddress(input: String): URI {
        val address = updateServerAddress(
            input,
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
        )
        preferences.edit { putString("address", address.toASCIIString().trimEnd('/')) }
        return address
    }

    suspend fun check(server: URI) = withContext(Dispatchers.IO) {
        val bytes = ByteArrayOutputStream()
        // URI.resolve works against the last '/', so a server path without a trailing slash has
        // its final segment replaced by v1/manifest.json. The manifest is only size-capped here,
        // not digest-checked.
        copyResponse(server.resolve("v1/manifest.json"), bytes, MAX_MANIFEST_BYTES.toLong())
        try {
            // Any parse error is reported as one generic UpdateFailure.
            readCatalogue(bytes.toString(Charsets.UTF_8.name()))
        } catch (e: Exception) {
            throw UpdateFailure("The server returned an invalid TowerTrail update catalogue.")
        }
    }

    suspend fun downloadSite(server: URI, site: SitePackage): ByteArray = withContext(Dispatchers.IO) {
        // Presized to the catalogue size; download throws on any length or digest mismatch, so
        // only matching bytes are returned.
        ByteArrayOutputStream(site.file.sizeBytes.toInt())
            .also { download(server, site.file, "ttloc", it) }
            .toByteArray()
    }

    suspend fun downloadApk(server: URI, release: ApkRelease): File = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "apk-updates")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw UpdateFailure("Could not open the update cache.")
        }
        // Drop cached APKs older than a day.
        val expiry = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
        // A file is pruned when its last change is more than 24 hours before now; a null listing
        // simply skips pruning.
        directory.listFiles()
            ?.filter { it.isFile && it.lastModified() < expiry }
            ?.forEach(File::delete)

        // A unique temp name keeps concurrent downloads from overwriting each other.
        val destination = File.createTempFile("towertrail-", ".apk", directory)
        try {
            // use flushes and closes the buffered stream before Android parses the file below.
            destination.outputStream().buffered().use {
                download(server, release.file, "apk", it)
            }
            val downloaded = archiveInfo(destination)
                ?: throw UpdateFailure("Android could not read the downloaded APK.")
            val code = PackageInfoCompat.getLongVersionCode(downloaded)
            // For example, with version 41 installed and 42 advertised, only a downloaded code of
            // exactly 42 passes. The signer digest sets must also be equal.
            if (
                downloaded.packageName != installed.applicationId ||
                code != release.versionCode ||
                code <= installed.versionCode ||
                downloaded.signerDigests() != installed.signers
            ) {
                throw UpdateFailure("The downloaded APK does not match this installation or the advertised version.")
            }
            // Checked after verification so a cancelled caller never receives a file; the catch
            // below deletes it.
            currentCoroutineContext().ensureActive()
            destination
        } catch (failure: Throwable) {
            // Never leave a partial or rejected APK behind.
            destination.delete()
            // Catching Throwable also covers CancellationException, which is rethrown after the
            // delete.
            throw failure
        }
    }

    @Throws(UpdateFailure::class)
    fun installerIntent(file: File): Intent {
        // The cache pruning in downloadApk can remove a file that was downloaded more than a day
        // earlier.
        if (!file.isFile) {
            throw UpdateFailure("The downloaded APK is missing. Check for updates and download it again.")
        }
        // Without install permission, the caller gets the settings screen instead and must call
        // again once the user grants it.
        if (!packageManager.canRequestPackageInstalls()) {
            return Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            )
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.apk-updates",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // MATCH_SYSTEM_ONLY limits candidates to system apps; the first match is pinned as an
        // explicit component.
        val handler = packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.MATCH_SYSTEM_ONLY,
        ).firstOrNull()?.activityInfo
            ?: throw UpdateFailure("No Android package installer is available.")
        return intent.setComponent(ComponentName(handler.packageName, handler.name))
    }

    internal suspend fun download(
        server: URI,
        file: UpdateFile,
        extension: String,
        output: OutputStream,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        // limit is the catalogue size, so a longer body fails inside copyResponse and a shorter
        // one fails the size check below.
        val size = copyResponse(
            server.resolve("v1/files/${file.sha256}.$extension"),
            output,
            file.sizeBytes,
            digest,
        )
        // toHexString emits lowercase hex, so the catalogue digest must be lowercase to match.
        if (size != file.sizeBytes || digest.digest().toHexString() != file.sha256) {
            throw UpdateFailure("The download did not match the catalogue. Check for updates and try again.")
        }
    }

    private suspend fun copyResponse(
        uri: URI,
        output: OutputStream,
        limit: Long,
        digest: MessageDigest? = null,
    ): Long {
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 20_000
        // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        // Identity encoding keeps the counted bytes equal to the stored file length.
        connection.setRequestProperty("Accept-Encoding", "identity")
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                throw UpdateFailure("The update server returned HTTP $status.")
            }
            // An unknown length is reported as -1 and passes here; the read loop still enforces
            // the limit.
            if (connection.contentLengthLong > limit) {
                throw UpdateFailure("The server file exceeds its expected size.")
            }
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var total = 0L
                while (true) {
                    currentCoroutineContext().ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before writing, so output never receives more than limit
                    // bytes.
                    if (total > limit) {
                        throw UpdateFailure("The server file exceeds its expected size.")
                    }
                    output.write(buffer, 0, read)
                    digest?.update(buffer, 0, read)
                }
                return total
            }
        } finally {
            // Runs on success, failure and cancellation alike.
            connection.disconnect()
        }
    }

    private fun installedApk(): InstalledApk {
        val info = packageManager.getPackageInfo(context.packageName, signingFlags())
        return InstalledApk(
            applicationId = info.packageName,
            versionName = info.versionName.orEmpty(),
            versionCode = PackageInfoCompat.getLongVersionCode(info),
            signers = info.signerDigests(),
        )
    }

    /**
     * Returns null when the file is not a readable package; downloadApk turns that into
     * UpdateFailure.
     */
    private fun archiveInfo(file: File) = packageManager.getPackageArchiveInfo(
        file.path,
        signingFlags(),
    )
}

internal fun PackageInfo.signerDigests(): Set<String> = signingData()
    .map { MessageDigest.getInstance("SHA-256").digest(it).toHexString() }
    .toSet()

internal fun signingFlags(): Int {
    return PackageManager.GET_SIGNING_CERTIFICATES
}

/**
 * With one signer, the full certificate history is hashed, so a download must carry the same
 * rotation lineage as the installation. With several signers, the current set is hashed. A missing
 * signingInfo throws UpdateFailure.
 */
private fun PackageInfo.signingData(): List<ByteArray> {
    val signing = signingInfo
        ?: throw UpdateFailure("Android did not return signing information.")
    val signatures = if (signing.hasMultipleSigners()) {
        signing.apkContentsSigners
    } else {
        signing.signingCertificateHistory
    }
    return signatures.map { it.toByteArray() }
}
