/*
 * Installs a normalized protected personal package as an extension of ActivityLocationRepository,
 * replacing the stored dataset record and all its location rows. Without confirmation, a package
 * with the installed dataset id and package version stops early and nothing is written. Otherwise
 * the old rows and record are cleared, and a new record with counts derived from the rows is
 * inserted, followed by the rows and an import attempt. Completed derivation runs are then marked
 * stale.
 */
package uk.co.drameren.towertrailmc.data.activity

import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackage

internal suspend fun ActivityLocationRepository.replaceProtectedPersonalDataset(
    confirmReplacement: Boolean,
    normalized: ProtectedPersonalPackage
): DatasetInstallResult {
    // Null when no dataset is stored, which skips the early-return check and leaves
    // replacedDatasetId null.
    val current = dao.privateDataset()
    // Same dataset and package version without confirmation: only a matching payload counts as already installed
    if (!confirmReplacement && current != null && current.datasetId == normalized.manifest.datasetId && current.packageVersion == normalized.manifest.packageVersion) {
        // The hash comparison ignores case, so an upper-case and a lower-case hex digest of the
        // same payload still count as AlreadyInstalled.
        return if (current.payloadSha256.equals(normalized.manifest.rowsSha256, true)) DatasetInstallResult.AlreadyInstalled else DatasetInstallResult.DatasetConflict
    }
    // Reached either with confirmation or with a different id or version, so a confirmed install
    // replaces even an identical payload.
    dao.deletePrivateLocations()
    dao.deletePrivateDataset()
    val now = nowEpochMillis()
    // homeCount and personalCount split the rows by role, so three rows with one HOME give 1 and
    // 2.
    val dataset = PrivateDatasetEntity(datasetId = normalized.manifest.datasetId, schemaVersion = normalized.manifest.schemaVersion, sourceSha256 = normalized.manifest.sourceSha256, payloadSha256 = normalized.manifest.rowsSha256, rowCount = normalized.rows.size, homeCount = normalized.rows.count { it.role == LocationRole.HOME }, personalCount = normalized.rows.count { it.role != LocationRole.HOME }, rejectedCount = 0, importedAtEpochMillis = now, packageVersion = normalized.manifest.packageVersion, packageMagic = "TTPERS02", createdAtEpochMillis = normalized.manifest.createdAtEpochMillis)
    dao.insertPrivateDataset(dataset)
    dao.insertPrivateLocations(normalized.rows.map { it.toEntity() })
    // rowCount is taken from the manifest here, while the dataset record above counts
    // normalized.rows.
    dao.insertImportAttempt(LocationImportAttemptEntity(id = newId(), sourceType = "PERSONAL_DATABASE", sourceVersion = 2, schemaVersion = normalized.manifest.schemaVersion, datasetId = normalized.manifest.datasetId, payloadSha256 = normalized.manifest.rowsSha256, sourceSha256 = normalized.manifest.sourceSha256, importedAtEpochMillis = now, status = "INSTALLED", rowCount = normalized.manifest.rowCount, acceptedCount = 0, replacedDatasetId = current?.datasetId, packageVersion = normalized.manifest.packageVersion))
    database.derivationDao().markCompletedRunsStale("PERSONAL_DATASET_CHANGED")
    return DatasetInstallResult.Installed(dataset.toMetadata())
}
