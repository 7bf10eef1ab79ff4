/*
 * Room data access for three groups of tables: a registry of location packages, a private dataset
 * with its locations, and a log of import attempts. The registry, dataset and locations each offer
 * a Flow query, which Room re-runs whenever that table changes, next to a one-shot suspend read of
 * the same rows. Writes that return Int report how many rows they touched. Single-row reads return
 * null when nothing matches.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ActivityLocationDao {
    @Query("SELECT * FROM location_package_registry")
    fun observeLocationPackages(): Flow<List<LocationPackageRegistryEntity>>

    @Query("SELECT * FROM location_package_registry")
    suspend fun locationPackages(): List<LocationPackageRegistryEntity>

    /**
     * A package counts as active only when it is flagged active and its storage state is exactly
     * the text INSTALLED, so an active package in any other state is left out.
     */
    @Query(
        """
        SELECT * FROM location_package_registry
        WHERE is_active = 1 AND storage_state = 'INSTALLED'
        """,
    )
    suspend fun activeLocationPackages(): List<LocationPackageRegistryEntity>

    /**
     * REPLACE makes this an upsert keyed on the primary key: an existing row with that key is
     * removed and the new one inserted, so every column is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLocationPackage(locationPackage: LocationPackageRegistryEntity)

    /**
     * Returns the number of rows deleted, which is 0 when no package has that id.
     */
    @Query("DELETE FROM location_package_registry WHERE package_id = :packageId")
    suspend fun deleteLocationPackage(packageId: String): Int

    @Query("SELECT * FROM location_package_registry WHERE package_id = :packageId")
    suspend fun locationPackage(packageId: String): LocationPackageRegistryEntity?

    @Query("UPDATE location_package_registry SET is_active = :isActive, updated_at_epoch_millis = :updatedAt WHERE package_id = :packageId")
    suspend fun updateLocationPackageActive(
        packageId: String,
        isActive: Boolean,
        updatedAt: Long,
    ): Int

    /**
     * Storage state is free text here, so only the literal value INSTALLED makes a package
     * eligible for activeLocationPackages.
     */
    @Query("UPDATE location_package_registry SET storage_state = :storageState, updated_at_epoch_millis = :updatedAt WHERE package_id = :packageId")
    suspend fun updateLocationPackageStorageState(
        packageId: String,
        storageState: String,
        updatedAt: Long,
    ): Int

    /**
     * Emits null while the table is empty; if several rows exist, LIMIT 1 without ORDER BY returns
     * whichever the database picks.
     */
    @Query("SELECT * FROM private_dataset LIMIT 1")
    fun observePrivateDataset(): Flow<PrivateDatasetEntity?>

    @Query("SELECT * FROM private_dataset LIMIT 1")
    suspend fun privateDataset(): PrivateDatasetEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrivateDataset(dataset: PrivateDatasetEntity)

    /**
     * Changes only the row whose primary key matches; unlike insertPrivateDataset, nothing is
     * written when no such row exists.
     */
    @Update
    suspend fun updatePrivateDataset(dataset: PrivateDatasetEntity)

    /**
     * Ordering by id keeps list order stable across emissions.
     */
    @Query("SELECT * FROM private_locations ORDER BY id")
    fun observePrivateLocations(): Flow<List<PrivateLocationEntity>>

    @Query("SELECT * FROM private_locations ORDER BY id")
    suspend fun privateLocations(): List<PrivateLocationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrivateLocations(locations: List<PrivateLocationEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPrivateLocation(location: PrivateLocationEntity)

    @Query("DELETE FROM private_locations")
    suspend fun deletePrivateLocations()

    @Query("DELETE FROM private_locations WHERE id = :id")
    suspend fun deletePrivateLocation(id: String)

    @Query("DELETE FROM private_dataset")
    suspend fun deletePrivateDataset()

    /**
     * With no conflict strategy this insert aborts and throws on a duplicate primary key, so each
     * attempt needs a fresh key.
     */
    @Insert
    suspend fun insertImportAttempt(attempt: LocationImportAttemptEntity)

    /** The newest successful attempt of this package type whose source hash matches in lower case. */
    @Query(
        """
        SELECT * FROM location_import_attempts
        WHERE packageType = :packageType AND lower(sourceSha256) = lower(:sourceSha256) AND outcome = 'SUCCESS'
        ORDER BY attemptedAtEpochMillis DESC LIMIT 1
        """,
    )
    suspend fun importAttempt(packageType: String, sourceSha256: String): LocationImportAttemptEntity?
}
