/*
 * Keeps the on-device set of location packages and their registry rows in step. Protected bytes
 * are decoded into a preview and classified against the registry. Installs write the package file
 * first and then record it in one Room transaction. Setting a package active or inactive, removal
 * and reconciliation keep the registry and the stored files in agreement. Every change to the
 * active set marks completed derivation runs stale. Mutations and file reads run under one mutex,
 * so they never interleave with each other.
 */
package uk.co.drameren.towertrailmc.data.location

import androidx.room.withTransaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.activity.LocationImportAttemptEntity
import uk.co.drameren.towertrailmc.data.activity.LocationPackageRegistryEntity
import uk.co.drameren.towertrailmc.provisioning.LocationPackage
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageDecodeResult

class LocationPackageRepository(
    private val database: ActivityDatabase,
    private val store: LocationPackageStore,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    private val dao = database.locationDao()
    /**
     * Held by install, setActive, remove, reconcile and the two package readers; observePackages,
     * previewProtected, classify and activePackageIds run without it.
     */
    private val mutationMutex = Mutex()

    fun observePackages(): Flow<List<LocationPackageRegistryEntity>> = dao.observeLocationPackages()

    suspend fun previewProtected(
        bytes: ByteArray,
        installationCode: CharArray,
    ): LocationPackagePreviewResult {
        // The try block's value becomes the decode result; a thrown decode error still propagates
        // after the wipe.
        val decoded = try {
            LocationPackageCodec.decodeProtected(bytes, installationCode)
        } finally {
            // The installation code is wiped whether or not decoding succeeded.
            installationCode.fill('\u0000')
        }
        return when (decoded) {
            is LocationPackageDecodeResult.Failure -> LocationPackagePreviewResult.Rejected(decoded.reason)
            is LocationPackageDecodeResult.Success -> LocationPackagePreviewResult.Ready(
                LocationPackagePreview(decoded.locationPackage, classify(decoded.locationPackage)),
            )
        }
    }

    /**
     * Compares the incoming manifest with the registered row for the same package ID; nothing is
     * written.
     */
    suspend fun classify(locationPackage: LocationPackage): PackageChangeKind {
        val current = dao.locationPackage(locationPackage.manifest.packageId) ?: return PackageChangeKind.NEW_INSTALL
        val incoming = locationPackage.manifest
        return when {
            // Example: registered version 3 with hash "ab12" and incoming version 3 with "AB12"
            // gives ALREADY_INSTALLED, because the hash comparison ignores case; version 3 with a
            // different hash gives CONFLICT.
            current.packageVersion == incoming.packageVersion &&
                current.rowsSha256.equals(incoming.rowsSha256, ignoreCase = true) ->
                PackageChangeKind.ALREADY_INSTALLED
            current.packageVersion == incoming.packageVersion -> PackageChangeKind.CONFLICT
            // Only reached when versions differ, and they are compared as integers: incoming 4
            // over 3 is UPDATE, 2 under 3 is DOWNGRADE.
            incoming.packageVersion.toInt() > current.packageVersion.toInt() -> PackageChangeKind.UPDATE
            else -> PackageChangeKind.DOWNGRADE
        }
    }

    suspend fun install(
        locationPackage: LocationPackage,
        allowDowngrade: Boolean = false,
    ): LocationPackageInstallResult = mutationMutex.withLock {
        // Anything thrown while normalizing ends the install before the store or registry is
        // touched.
        val normalized = try {
            LocationPackageCodec.normalize(locationPackage)
        } catch (_: Throwable) {
            return LocationPackageInstallResult.FailedPreserved("Location package is invalid.")
        }
        // Classification uses the normalized manifest, so the version and hash checked are the
        // ones that will be stored.
        val change = classify(normalized)
        when {
            change == PackageChangeKind.ALREADY_INSTALLED -> return LocationPackageInstallResult.AlreadyInstalled
            change == PackageChangeKind.CONFLICT -> return LocationPackageInstallResult.Conflict
            change == PackageChangeKind.DOWNGRADE && !allowDowngrade -> return LocationPackageInstallResult.DowngradeConfirmationRequired
        }
        // The previous row is read before the write so its install time, active flag and file name
        // survive the update.
        val old = dao.locationPackage(normalized.manifest.packageId)
        // The file is written before the registry changes; if the transaction below fails, the
        // registry still points at the old file.
        when (val write = store.write(normalized)) {
            is LocationPackageWriteResult.Written -> {
                try {
                    val now = nowEpochMillis()
                    // Row upsert, attempt record and stale marking commit together or not at all.
                    database.withTransaction {
                        dao.upsertLocationPackage(
                            normalized.toEntity(
                                installedAt = old?.installedAtEpochMillis ?: now,
                                updatedAt = now,
                                isActive = old?.isActive ?: true,
                                fileName = write.deviceFileName,
                            ),
                        )
                        dao.insertImportAttempt(normalized.toAttempt(now, "INSTALLED"))
                        // A brand-new package starts active, so it changes the active set;
                        // updating an inactive package does not.
                        if (old == null || old.isActive) {
                            database.derivationDao().markCompletedRunsStale("ACTIVE_PACKAGE_SET_CHANGED")
                        }
                    }
                } catch (error: CancellationException) {
                    // Cancellation is rethrown rather than reported as a failed install.
                    throw error
                } catch (_: Exception) {
                    return LocationPackageInstallResult.FailedPreserved("Package registry update failed. Existing data was preserved.")
                }
                // The old file is removed only after commit and only when the new file has a
                // different name, so a shared name is never deleted.
                if (old != null && old.deviceFileName != write.deviceFileName) deleteAfterCommit(old)
            }
            is LocationPackageWriteResult.Invalid -> {
                // Rejected and failed writes are still logged as attempts; the registry row is
                // left unchanged.
                recordAttempt(normalized, "FAILED_PRESERVED")
                return LocationPackageInstallResult.FailedPreserved(write.message)
            }
            is LocationPackageWriteResult.Failure -> {
                recordAttempt(normalized, "FAILED_PRESERVED")
                return LocationPackageInstallResult.FailedPreserved(write.message)
            }
        }
        return LocationPackageInstallResult.Installed(normalized.manifest.packageId, change)
    }

    /**
     * Returns false for an unknown package and true when the flag already matches, without
     * touching derived runs.
     */
    suspend fun setActive(packageId: String, active: Boolean): Boolean = mutationMutex.withLock {
        val current = dao.locationPackage(packageId) ?: return@withLock false
        if (current.isActive == active) return@withLock true
        database.withTransaction {
            // Exactly one updated row counts as a change; only then are runs marked stale.
            val changed = dao.updateLocationPackageActive(packageId, active, nowEpochMillis()) == 1
            if (changed) {
                database.derivationDao().markCompletedRunsStale("ACTIVE_PACKAGE_SET_CHANGED")
            }
            changed
        }
    }

    /**
     * The registry row goes first and the file after commit, so a failed transaction leaves both
     * in place and returns false.
     */
    suspend fun remove(packageId: String): Boolean = mutationMutex.withLock {
        val current = dao.locationPackage(packageId) ?: return@withLock false
        try {
            database.withTransaction {
                dao.deleteLocationPackage(packageId)
                // An INVALID package was already treated as a change by reconcile, so removing it
                // does not mark runs stale again.
                if (current.isActive && current.storageState == STORAGE_READY) {
                    database.derivationDao().markCompletedRunsStale("ACTIVE_PACKAGE_SET_CHANGED")
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            return@withLock false
        }
        deleteAfterCommit(current)
        true
    }

    /**
     * Failures here are swallowed after commit; only cancellation escapes.
     */
    private suspend fun deleteAfterCommit(unreferenced: LocationPackageRegistryEntity) {
        try {
            store.delete(unreferenced.deviceFileName, unreferenced.packageId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Metadata is authoritative. Reconciliation removes the harmless leftover file.
        }
    }

    /**
     * Checks every registered package against its stored file and returns the IDs found missing or
     * mismatched.
     */
    suspend fun reconcile(): List<String> = mutationMutex.withLock {
        val invalid = mutableListOf<String>()
        val registeredPackages = dao.locationPackages()
        registeredPackages.forEach { registered ->
            val loaded = store.read(registered.deviceFileName, registered.packageId)
            // A missing file or a rows hash that differs from the registry marks the package
            // INVALID.
            if (loaded == null || loaded.manifest.rowsSha256 != registered.rowsSha256) {
                dao.updateLocationPackageStorageState(registered.packageId, STORAGE_INVALID, nowEpochMillis())
                invalid += registered.packageId
                // Runs are marked stale only on the READY-to-INVALID transition, so repeated
                // reconciles of a broken package do not re-mark them.
                if (registered.isActive && registered.storageState == STORAGE_READY) {
                    database.derivationDao().markCompletedRunsStale("ACTIVE_PACKAGE_SET_CHANGED")
                }
            } else if (registered.storageState != STORAGE_READY) {
                dao.updateLocationPackageStorageState(registered.packageId, STORAGE_READY, nowEpochMillis())
                if (registered.isActive) {
                    database.derivationDao().markCompletedRunsStale("ACTIVE_PACKAGE_SET_CHANGED")
                }
            }
        }
        // Files not named by any registry row are deleted.
        store.deleteUnreferenced(registeredPackages.map { it.deviceFileName }.toSet())
        invalid
    }

    suspend fun activePackagesForMatching(): List<LocationPackage> = mutationMutex.withLock {
        // Packages whose file cannot be read are dropped from the result.
        dao.activeLocationPackages().mapNotNull { store.read(it.deviceFileName, it.packageId) }
    }

    /**
     * Reads registry flags only; storage state and files are not checked.
     */
    suspend fun activePackageIds(): Set<String> =
        dao.locationPackages().filter { it.isActive }.map { it.packageId }.toSet()

    /**
     * Every READY package is returned whether active or not, minus any whose file fails to read.
     */
    suspend fun installedPackagesForLookup(): List<LocationPackage> =
        mutationMutex.withLock {
            dao.locationPackages().filter { it.storageState == STORAGE_READY }.mapNotNull {
                store.read(it.deviceFileName, it.packageId)
            }
        }

    private suspend fun recordAttempt(locationPackage: LocationPackage, outcome: String) {
        // Failure to log the attempt is ignored so the caller still gets the original failure
        // result.
        runCatching { dao.insertImportAttempt(locationPackage.toAttempt(nowEpochMillis(), outcome)) }
    }

    /**
     * New rows are always READY because the file was just written.
     */
    private fun LocationPackage.toEntity(
        installedAt: Long,
        updatedAt: Long,
        isActive: Boolean,
        fileName: String,
    ) = LocationPackageRegistryEntity(
        packageId = manifest.packageId,
        packageVersion = manifest.packageVersion,
        schemaVersion = manifest.schemaVersion,
        displayName = manifest.displayName,
        publisherId = manifest.publisherId,
        publisherName = manifest.publisherName,
        sourceSha256 = manifest.sourceSha256,
        rowsSha256 = manifest.rowsSha256,
        rowCount = manifest.rowCount,
        workCount = manifest.workCount,
        personalCount = manifest.personalCount,
        zeroEvidenceCount = manifest.zeroEvidenceCount,
        warningCount = manifest.warnings.size,
        installedAtEpochMillis = installedAt,
        updatedAtEpochMillis = updatedAt,
        isActive = isActive,
        storageState = STORAGE_READY,
        deviceFileName = fileName,
    )

    /**
     * Each attempt gets a fresh random ID, and the rows hash is stored as the payload hash.
     */
    private fun LocationPackage.toAttempt(attemptedAt: Long, outcome: String) =
        LocationImportAttemptEntity(
            importId = UUID.randomUUID().toString(),
            packageType = "LOCATION_PACKAGE",
            envelopeVersion = 1,
            schemaVersion = manifest.schemaVersion,
            datasetId = null,
            payloadSha256 = manifest.rowsSha256,
            sourceSha256 = manifest.sourceSha256,
            attemptedAtEpochMillis = attemptedAt,
            outcome = outcome,
            rowCount = manifest.rowCount,
            warningCount = manifest.warnings.size,
            packageId = manifest.packageId,
            packageVersion = manifest.packageVersion,
        )

    /**
     * Values of the registry's storage state column.
     */
    private companion object {
        const val STORAGE_INVALID = "INVALID"
        const val STORAGE_READY = "READY"
    }
}
