/*
 * Keeps one personal location dataset in a Room database: a single dataset record plus its
 * location rows, exposed as flows, metadata and matching snapshots. savePersonalLocation and
 * deletePersonalLocation edit inside a transaction, enforce the Home and type rules, normalize the
 * whole set through ProtectedPersonalPackageCodec and finish in persistEditedMetadata. Imports are
 * judged by classifyPersonalImport and installed by replaceProtectedPersonal, which validates,
 * checks version and source hash, then swaps the dataset wholesale under writeSafely. Each write
 * that changes the dataset marks completed derivation runs stale. The clock and id generator are
 * constructor parameters that default to the system time and random UUIDs.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.withTransaction
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import uk.co.drameren.towertrailmc.domain.activity.GeoDistance
import uk.co.drameren.towertrailmc.provisioning.EvidenceClass
import uk.co.drameren.towertrailmc.provisioning.LocationRole
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalManifest
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackage
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalPackageCodec
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow
import uk.co.drameren.towertrailmc.provisioning.parseLocationRole
import uk.co.drameren.towertrailmc.provisioning.resolveEvidenceClass

/**
 * Trims, lower-cases with the root locale and collapses each whitespace run to one space, so "
 * Tower   Hill " becomes "tower hill".
 */
internal fun String.normalizedName(): String = trim().lowercase(Locale.ROOT).replace(nameWhitespace, " ")
private val nameWhitespace = Regex("\\s+")

/**
 * Drops every whitespace character and upper-cases, so "ec3n 4ab" becomes "EC3N4AB".
 */
internal fun String.normalizedPostcode(): String = filterNot { it.isWhitespace() }.uppercase(Locale.ROOT)

class ActivityLocationRepository(
    private val database: ActivityDatabase,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {
    private val dao = database.locationDao()

    // Each emission of stored entities is mapped to editable rows, with the role string parsed
    // back by parseLocationRole.
    fun observeEditableLocations(): Flow<List<ProtectedPersonalRow>> =
        dao.observePrivateLocations().map { rows -> rows.map { it.toEditableRow() } }

    // Returns the caller's personalId. A broken rule throws from require inside the transaction,
    // so nothing from this call is kept.
    suspend fun savePersonalLocation(
        row: ProtectedPersonalRow,
        confirmHomeChange: Boolean = false,
        allowDuplicate: Boolean = false,
    ): String = database.withTransaction {
        val current = dao.privateLocations()
        val existing = current.firstOrNull { it.personalId == row.personalId }
        require(row.locationType in setOf("WORK", "PERSONAL", "NONE")) { "Choose a Location Type." }
        require(row.role == LocationRole.NONE || row.role == LocationRole.HOME || row.role == LocationRole.SHOP) {
            "Choose None, Home or Shop."
        }
        // NONE is allowed with any of the three types, but Home and Shop only with PERSONAL.
        require(row.role == LocationRole.NONE || row.locationType == "PERSONAL") { "Home and Shop require Personal type." }
        // An empty store only accepts a Home row, so the first saved location is always Home.
        require(current.isNotEmpty() || row.role == LocationRole.HOME) { "The first location must be Home." }
        // The current Home cannot lose its role through a save; Home must first be moved onto
        // another saved location.
        require(existing?.role != LocationRole.HOME.name || row.role == LocationRole.HOME) {
            "Assign Home to another saved location first."
        }
        val home = current.firstOrNull { it.role == LocationRole.HOME.name }
        // A new row cannot take Home from an existing Home, and moving Home onto a saved row needs
        // confirmHomeChange.
        if (row.role == LocationRole.HOME && home != null && home.personalId != row.personalId) {
            require(existing != null) { "Save the second location first, then explicitly assign it Home." }
            require(confirmHomeChange) { "Confirm moving Home to this location." }
        }
        // Both sides are normalized before comparing, so "Tower  Hill" at "ec3n 4ab" matches
        // "tower hill" at "EC3N4AB".
        val proposedName = row.siteName.normalizedName()
        val proposedPostcode = row.postcode.normalizedPostcode()
        // Another location with the same name and postcode, or within 25 m, counts as a likely duplicate.
        val likelyDuplicate = current.any { other ->
            other.personalId != row.personalId && (
                (other.name.normalizedName() == proposedName && other.postcode.normalizedPostcode() == proposedPostcode) ||
                    GeoDistance.meters(other.latitude, other.longitude, row.latitude, row.longitude) <= 25.0
                )
        }
        require(!likelyDuplicate || allowDuplicate) { "Likely duplicate: choose the existing location or confirm Create anyway." }

        // Moving Home demotes the previous Home location to no role.
        val next = (current.filterNot { it.personalId == row.personalId }.map { entity ->
            if (row.role == LocationRole.HOME && entity.role == LocationRole.HOME.name) {
                entity.toEditableRow().copy(role = LocationRole.NONE)
            } else entity.toEditableRow()
        } + row)
        val dataset = dao.privateDataset()
        val now = nowEpochMillis()
        // With no stored dataset, the manifest takes a new id, version "01" and the current time;
        // otherwise these come from the stored record, so edits keep the dataset identity.
        val datasetId = dataset?.datasetId ?: newId()
        val packageVersion = dataset?.packageVersion ?: "01"
        val sourceCreatedAt = dataset?.sourceCreatedAtEpochMillis ?: now
        val sourceSha256 = dataset?.sourceSha256 ?: "0".repeat(64)
        val manifest = ProtectedPersonalManifest(
            datasetId, packageVersion, 2, "My Locations",
            "PERSONAL", "Personal", sourceCreatedAt, sourceSha256,
        )
        // The full set is normalized to get the rows as they will be stored and the rowsSha256
        // that persistEditedMetadata writes.
        val normalized = ProtectedPersonalPackageCodec.normalize(ProtectedPersonalPackage(manifest, next))
        val existingById = current.associateBy { it.personalId }
        // Only rows that actually changed are written back.
        normalized.rows.forEach { item ->
            val entity = item.toEntity()
            // Each row is compared with the stored entity of the same id; a new id has no entry
            // and is always written, and a demoted former Home differs in role and is rewritten.
            if (existingById[entity.personalId] != entity) dao.upsertPrivateLocation(entity)
        }
        persistEditedMetadata(dataset, normalized, now)
        row.personalId
    }

    // An unknown id returns without writing, and the Home row cannot be deleted. checkNotNull
    // throws if rows exist without a dataset record, which rolls the transaction back.
    suspend fun deletePersonalLocation(id: String) = database.withTransaction {
        val current = dao.privateLocations()
        val row = current.firstOrNull { it.personalId == id } ?: return@withTransaction
        require(row.role != LocationRole.HOME.name) { "Assign Home to another location before deleting this one." }
        val dataset = checkNotNull(dao.privateDataset())
        // Only the remaining rows are normalized, to give the hash and counts for the metadata;
        // the store loses just the one row.
        val normalized = ProtectedPersonalPackageCodec.normalize(
            dataset.personalPackage(current.filterNot { it.personalId == id }),
        )
        dao.deletePrivateLocation(id)
        persistEditedMetadata(dataset, normalized, nowEpochMillis())
    }

    // Inserts the record when none exists, otherwise updates it. Counts rely on the single-Home
    // rule kept by the edit methods: homeCount is fixed at 1 and personalCount is rows minus one,
    // so four rows give 3. localRevision counts up from 0, so the first edit gives 1.
    private suspend fun persistEditedMetadata(
        previous: PrivateDatasetEntity?,
        content: ProtectedPersonalPackage,
        now: Long,
    ) {
        val manifest = content.manifest
        val next = (previous ?: PrivateDatasetEntity(
            datasetId = manifest.datasetId,
            schemaVersion = manifest.schemaVersion,
            sourceSha256 = manifest.sourceSha256,
            payloadSha256 = manifest.rowsSha256,
            rowCount = 0, homeCount = 1, personalCount = 0, warningCount = 0,
            importedAtEpochMillis = now,
            sourceCreatedAtEpochMillis = now,
            sourceFormat = "TTPERS02",
        )).copy(
            schemaVersion = manifest.schemaVersion,
            payloadSha256 = manifest.rowsSha256,
            rowCount = content.rows.size,
            homeCount = 1,
            personalCount = content.rows.size - 1,
            localRevision = (previous?.localRevision ?: 0L) + 1,
            modifiedAtEpochMillis = now,
        )
        if (previous == null) dao.insertPrivateDataset(next) else dao.updatePrivateDataset(next)
        database.derivationDao().markCompletedRunsStale("PERSONAL_DATASET_CHANGED")
    }

    private fun PrivateLocationEntity.toEditableRow() = ProtectedPersonalRow(
        personalId, name, postcode, latitude, longitude, gateContinuationRadiusMeters,
        locationType, externalSiteId, parseLocationRole(role),
    )

    private fun ProtectedPersonalRow.toEntity() = PrivateLocationEntity(
        personalId = personalId, name = siteName, postcode = postcode, latitude = latitude,
        longitude = longitude, gateContinuationRadiusMeters = gateContinuationRadiusMeters,
        role = role.name, locationType = locationType, externalSiteId = externalSiteId,
    )

    // Each emitted dataset record is combined with a fresh read of the location rows, and a null
    // emission stays null.
    fun observePersonalDatabase(): Flow<PersonalDatabaseMetadata?> =
        dao.observePrivateDataset().map { dataset ->
            dataset?.let { personalMetadata(it, dao.privateLocations()) }
        }

    // Both reads run in one transaction so the metadata and the counted rows come from the same
    // state.
    suspend fun personalDatabaseMetadata(): PersonalDatabaseMetadata? = database.withTransaction {
        val dataset = dao.privateDataset() ?: return@withTransaction null
        personalMetadata(dataset, dao.privateLocations())
    }

    // A package that fails normalization is VERSION_CONFLICT, and no stored dataset is NEW. A
    // different id is REPLACEMENT. The same version is ALREADY_INSTALLED when the hashes match
    // ignoring case and REPLACEMENT otherwise. Other versions are compared as strings, so "02"
    // against "01" is UPDATE.
    suspend fun classifyPersonalImport(personalPackage: ProtectedPersonalPackage): PersonalImportRelationship {
        val normalized = runCatching { ProtectedPersonalPackageCodec.normalize(personalPackage) }
            .getOrElse { return PersonalImportRelationship.VERSION_CONFLICT }
        val current = dao.privateDataset() ?: return PersonalImportRelationship.NEW
        return when {
            current.datasetId != normalized.manifest.datasetId -> PersonalImportRelationship.REPLACEMENT
            current.packageVersion == normalized.manifest.packageVersion ->
                if (current.payloadSha256.equals(normalized.manifest.rowsSha256, ignoreCase = true)) {
                    PersonalImportRelationship.ALREADY_INSTALLED
                } else {
                    PersonalImportRelationship.REPLACEMENT
                }
            normalized.manifest.packageVersion > current.packageVersion -> PersonalImportRelationship.UPDATE
            else -> PersonalImportRelationship.DOWNGRADE
        }
    }

    // Every exception inside, including the older-version require, comes back as writeSafely's
    // generic Failure rather than its own message. Invalid content also records a failure attempt
    // before returning.
    suspend fun replaceProtectedPersonal(
        personalPackage: ProtectedPersonalPackage,
        confirmReplacement: Boolean = false,
    ): DatasetInstallResult = writeSafely {
        val normalized = runCatching { ProtectedPersonalPackageCodec.normalize(personalPackage) }
            .getOrElse {
                recordProtectedPersonalFailure("INVALID_CONTENT")
                return@writeSafely DatasetInstallResult.Invalid("The Personal database content is invalid.")
            }
        // Only the first validation issue is reported to the caller.
        val issues = ProtectedPersonalPackageCodec.validate(normalized)
        if (issues.isNotEmpty()) {
            recordProtectedPersonalFailure("INVALID_CONTENT")
            return@writeSafely DatasetInstallResult.Invalid(issues.first())
        }
        // Checks and writes share one transaction, so a throw part-way rolls back and the
        // installed dataset stays as it was.
        database.withTransaction {
            val current = dao.privateDataset()
            // The installed dataset under the same id and version, if there is one.
            val sameVersion = current?.takeIf {
                it.datasetId == normalized.manifest.datasetId && it.packageVersion == normalized.manifest.packageVersion
            }
            // An identical id, version and payload returns AlreadyInstalled before the
            // confirmation and source-hash checks, even without confirmation.
            if (sameVersion != null && sameVersion.payloadSha256.equals(normalized.manifest.rowsSha256, ignoreCase = true)) {
                return@withTransaction DatasetInstallResult.AlreadyInstalled
            }
            if (current != null && !confirmReplacement) {
                // The same dataset and version with another payload conflicts with the installed one.
                return@withTransaction if (sameVersion != null) DatasetInstallResult.DatasetConflict
                else DatasetInstallResult.Failure("Confirm replacing the existing Personal database.")
            }
            // A longer version string counts as newer, and equal lengths compare as strings. "10"
            // over "09" passes, "9" over "10" fails, and an equal version passes.
            if (current != null) require(normalized.manifest.packageVersion.length > current.packageVersion.length ||
                (normalized.manifest.packageVersion.length == current.packageVersion.length &&
                    normalized.manifest.packageVersion >= current.packageVersion)) {
                "The imported Personal database has an older version."
            }
            // The source hash is lower-cased before lookup and storage, so one file recorded under
            // either case is caught again.
            val sourceSha = normalized.manifest.sourceSha256.lowercase()
            if (dao.importAttempt("PERSONAL_DATABASE", sourceSha) != null)
                return@withTransaction DatasetInstallResult.Failure("This exact Personal file was already processed.")

            val now = nowEpochMillis()
            // The revision carries on from the replaced dataset, so it keeps rising across
            // imports.
            val inheritedRevision = current?.localRevision ?: 0L
            dao.deletePrivateLocations()
            dao.deletePrivateDataset()
            // This id identifies the import attempt record, not the dataset, which keeps the
            // manifest's datasetId.
            val id = newId()
            normalized.rows.forEach { row ->
                dao.upsertPrivateLocation(
                    PrivateLocationEntity(
                        personalId = row.personalId,
                        name = row.siteName,
                        postcode = row.postcode,
                        latitude = row.latitude,
                        longitude = row.longitude,
                        gateContinuationRadiusMeters = row.gateContinuationRadiusMeters,
                        role = row.role.name,
                        locationType = row.locationType,
                        externalSiteId = row.externalSiteId,
                    ),
                )
            }
            val dataset = normalized.manifest.let { manifest ->
                    PrivateDatasetEntity(
                        datasetId = manifest.datasetId,
                        packageVersion = manifest.packageVersion,
                        schemaVersion = manifest.schemaVersion,
                        sourceSha256 = manifest.sourceSha256,
                        payloadSha256 = manifest.rowsSha256,
                        rowCount = normalized.rows.size,
                        homeCount = normalized.rows.count { it.role == LocationRole.HOME },
                        personalCount = normalized.rows.count { it.role != LocationRole.HOME },
                        warningCount = 0,
                        sourceCreatedAtEpochMillis = manifest.createdAtEpochMillis,
                        importedAtEpochMillis = now,
                        sourceFormat = ProtectedPersonalPackageCodec.FORMAT,
                        localRevision = inheritedRevision + 1,
                        modifiedAtEpochMillis = now,
                    )
                }
            dao.insertPrivateDataset(dataset)
            // Arguments are positional; rowCount here is the number of normalized rows, and the
            // status is SUCCESS.
            dao.insertImportAttempt(LocationImportAttemptEntity(id, "PERSONAL_DATABASE", ProtectedPersonalPackageCodec.ENVELOPE_VERSION, normalized.manifest.schemaVersion, normalized.manifest.datasetId, normalized.manifest.rowsSha256, sourceSha, now, "SUCCESS", normalized.rows.size, null, null, normalized.manifest.packageVersion))
            database.derivationDao().markCompletedRunsStale("PERSONAL_DATASET_CHANGED")
            DatasetInstallResult.Installed(dataset.toMetadata())
        }
    }

    // Returns null when no dataset is stored. The record and rows are read in one transaction, and
    // normalization runs after it.
    suspend fun personalDatabaseForExport(): ProtectedPersonalPackage? {
        val content = database.withTransaction {
            dao.privateDataset()?.let { it.personalPackage(dao.privateLocations()) }
        } ?: return null
        return ProtectedPersonalPackageCodec.normalize(content)
    }

    // The manifest is rebuilt from the stored record with fixed title and type strings, and the
    // rows are converted back to editable form.
    private fun PrivateDatasetEntity.personalPackage(locations: List<PrivateLocationEntity>) =
        ProtectedPersonalPackage(
            manifest = ProtectedPersonalManifest(
                datasetId,
                packageVersion,
                schemaVersion,
                "My Locations",
                "PERSONAL",
                "Personal",
                sourceCreatedAtEpochMillis,
                sourceSha256,
            ),
            rows = locations.map { it.toEditableRow() },
        )


    // Reads the rows directly, outside any transaction.
    suspend fun privateLocationsForMatching(): List<PrivateLocationEntity> = dao.privateLocations()

    // Metadata is null when no dataset record exists, but any stored rows are still returned.
    suspend fun personalSnapshotForMatching(): PersonalMatchingSnapshot = database.withTransaction {
        val dataset = dao.privateDataset()
        val locations = dao.privateLocations()
        PersonalMatchingSnapshot(dataset?.let { personalMetadata(it, locations) }, locations)
    }

    // The attempt is written outside the import transaction, and runCatching discards any insert
    // error so the Invalid result still reaches the caller.
    private suspend fun recordProtectedPersonalFailure(outcome: String) {
        runCatching {
            dao.insertImportAttempt(
                LocationImportAttemptEntity(
                    newId(),
                    "PERSONAL_DATABASE",
                    ProtectedPersonalPackageCodec.ENVELOPE_VERSION,
                    null,
                    null,
                    null,
                    null,
                    nowEpochMillis(),
                    outcome,
                    null,
                    null,
                ),
            )
        }
    }

    // Cancellation is rethrown so coroutine cancellation still propagates. Any other Exception
    // becomes a Failure, while Errors are not caught.
    private suspend fun writeSafely(block: suspend () -> DatasetInstallResult): DatasetInstallResult = try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        DatasetInstallResult.Failure("Import failed. The active dataset was preserved.")
    }

    private fun PrivateDatasetEntity.toMetadata() = DatasetMetadata(
        datasetId, schemaVersion, rowCount, warningCount, homeCount, personalCount,
    )

    // The last three counts come from the live rows, grouped by the evidence class resolved from
    // each locationType. The other counts come from the stored record.
    private fun personalMetadata(
        dataset: PrivateDatasetEntity,
        locations: List<PrivateLocationEntity>,
    ): PersonalDatabaseMetadata = PersonalDatabaseMetadata(
        dataset.datasetId,
        dataset.packageVersion,
        dataset.schemaVersion,
        dataset.sourceFormat,
        dataset.sourceCreatedAtEpochMillis,
        dataset.importedAtEpochMillis,
        dataset.sourceSha256,
        dataset.payloadSha256,
        dataset.rowCount,
        dataset.homeCount,
        dataset.personalCount,
        locations.count { resolveEvidenceClass(it.locationType) == EvidenceClass.WORK },
        locations.count { resolveEvidenceClass(it.locationType) == EvidenceClass.PERSONAL },
        locations.count { resolveEvidenceClass(it.locationType) == EvidenceClass.NONE },
    )
}
