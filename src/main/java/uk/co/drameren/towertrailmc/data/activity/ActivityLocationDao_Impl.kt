/*
 * Stores and reads location data in a SQLite database through Room. The data falls into four
 * groups: personal location rows, one summary row for a private dataset, a registry of installed
 * location packages, and a log of import attempts. Every write method runs one adapter or prepared
 * statement on a writable connection inside a transaction. Every one-shot read runs on a read-only
 * connection without a transaction and maps each row to an entity by column name. The observe
 * methods return Flows that re-run their query whenever Room reports that the named table has
 * changed, so writes made through this class reach those streams. All adapters are built once in
 * the constructor, and every method works through the single RoomDatabase passed in.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements ActivityLocationDao over the given RoomDatabase. The SQL for each table is fixed text
 * in this class, so its column names must match the real table schemas. If they drift,
 * getColumnIndexOrThrow or statement preparation fails at run time, not at build time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class ActivityLocationDao_Impl(
  __db: RoomDatabase,
) : ActivityLocationDao {
  /**
   * The one database every method takes connections from. It also supplies the table-invalidation
   * signals that make the Flows from the observe methods re-query.
   */
  private val __db: RoomDatabase

  /**
   * Writes one personal location with INSERT OR REPLACE. Saving a location that conflicts with an
   * existing row on a key deletes that row and inserts the new one, instead of failing. Used by
   * upsertPrivateLocation.
   */
  private val __insertAdapterOfPrivateLocationEntity: EntityInsertAdapter<PrivateLocationEntity>

  /**
   * Writes the dataset summary row with INSERT OR ABORT. A conflicting row makes
   * insertPrivateDataset throw rather than overwrite, so changes to an existing row must go
   * through the update adapter instead.
   */
  private val __insertAdapterOfPrivateDatasetEntity: EntityInsertAdapter<PrivateDatasetEntity>

  /**
   * Has the same columns and binding as the REPLACE adapter above but uses ABORT. This makes the
   * bulk insertPrivateLocations fail on a conflicting row instead of quietly replacing it.
   */
  private val __insertAdapterOfPrivateLocationEntityAbort: EntityInsertAdapter<PrivateLocationEntity>

  /**
   * Records one import attempt with REPLACE, so recording an attempt again with the same key
   * overwrites the earlier record.
   */
  private val __insertAdapterOfLocationImportAttemptEntity:
      EntityInsertAdapter<LocationImportAttemptEntity>

  /**
   * Writes a package registry row with REPLACE, which lets upsertLocationPackage both install a
   * new package and reinstall an existing one in a single call.
   */
  private val __insertAdapterOfLocationPackageRegistryEntity:
      EntityInsertAdapter<LocationPackageRegistryEntity>

  /**
   * Rewrites every column of the dataset row whose singletonId matches the entity's. Used only by
   * updatePrivateDataset.
   */
  private val __updateAdapterOfPrivateDatasetEntity:
      EntityDeleteOrUpdateAdapter<PrivateDatasetEntity>
  /**
   * Builds each adapter once. Each adapter pairs a fixed SQL string with a bind function whose
   * parameter indexes are 1-based and must follow the column order in that string. Adding,
   * removing or reordering a column therefore means changing the query text and the bind indexes
   * together.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPrivateLocationEntity = object :
        EntityInsertAdapter<PrivateLocationEntity>() {
      // The column list and the placeholders must stay in step: nine names, nine question marks,
      // filled by index in bind below.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `private_locations` (`personalId`,`name`,`postcode`,`latitude`,`longitude`,`gateContinuationRadiusMeters`,`role`,`locationType`,`externalSiteId`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binds the nine columns in query order. The two nullable fields get an explicit bindNull,
      // so a missing radius or site id is stored as SQL NULL rather than as a number or text.
      protected override fun bind(statement: SQLiteStatement, entity: PrivateLocationEntity) {
        statement.bindText(1, entity.personalId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.postcode)
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        // The Int radius is widened to Long because the statement binds only 64-bit integers. The
        // readers narrow it back with toInt.
        val _tmpGateContinuationRadiusMeters: Int? = entity.gateContinuationRadiusMeters
        if (_tmpGateContinuationRadiusMeters == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGateContinuationRadiusMeters.toLong())
        }
        statement.bindText(7, entity.role)
        statement.bindText(8, entity.locationType)
        val _tmpExternalSiteId: String? = entity.externalSiteId
        if (_tmpExternalSiteId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExternalSiteId)
        }
      }
    }
    this.__insertAdapterOfPrivateDatasetEntity = object :
        EntityInsertAdapter<PrivateDatasetEntity>() {
      // singletonId is bound like any other column, so the caller decides which row the dataset
      // goes into. Both readers only ever look at singletonId 1.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `private_dataset` (`singletonId`,`datasetId`,`schemaVersion`,`sourceSha256`,`payloadSha256`,`rowCount`,`homeCount`,`personalCount`,`warningCount`,`importedAtEpochMillis`,`packageVersion`,`sourceFormat`,`sourceCreatedAtEpochMillis`,`localRevision`,`modifiedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all fifteen columns in query order. Int counts are widened to Long, while the
      // epoch-millis timestamps and localRevision are already Long and are bound as they are.
      protected override fun bind(statement: SQLiteStatement, entity: PrivateDatasetEntity) {
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindText(2, entity.datasetId)
        statement.bindLong(3, entity.schemaVersion.toLong())
        statement.bindText(4, entity.sourceSha256)
        statement.bindText(5, entity.payloadSha256)
        statement.bindLong(6, entity.rowCount.toLong())
        statement.bindLong(7, entity.homeCount.toLong())
        statement.bindLong(8, entity.personalCount.toLong())
        statement.bindLong(9, entity.warningCount.toLong())
        statement.bindLong(10, entity.importedAtEpochMillis)
        statement.bindText(11, entity.packageVersion)
        statement.bindText(12, entity.sourceFormat)
        statement.bindLong(13, entity.sourceCreatedAtEpochMillis)
        statement.bindLong(14, entity.localRevision)
        statement.bindLong(15, entity.modifiedAtEpochMillis)
      }
    }
    this.__insertAdapterOfPrivateLocationEntityAbort = object :
        EntityInsertAdapter<PrivateLocationEntity>() {
      // Differs from the REPLACE query only in its conflict clause. On a conflict, SQLite aborts
      // the statement and the insert call throws.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `private_locations` (`personalId`,`name`,`postcode`,`latitude`,`longitude`,`gateContinuationRadiusMeters`,`role`,`locationType`,`externalSiteId`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binding is identical to the REPLACE adapter, so any change to the location columns has to
      // be made in both adapters and in both row readers.
      protected override fun bind(statement: SQLiteStatement, entity: PrivateLocationEntity) {
        statement.bindText(1, entity.personalId)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.postcode)
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        val _tmpGateContinuationRadiusMeters: Int? = entity.gateContinuationRadiusMeters
        if (_tmpGateContinuationRadiusMeters == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpGateContinuationRadiusMeters.toLong())
        }
        statement.bindText(7, entity.role)
        statement.bindText(8, entity.locationType)
        val _tmpExternalSiteId: String? = entity.externalSiteId
        if (_tmpExternalSiteId == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpExternalSiteId)
        }
      }
    }
    this.__insertAdapterOfLocationImportAttemptEntity = object :
        EntityInsertAdapter<LocationImportAttemptEntity>() {
      // Thirteen columns. Most attempt details are optional, so importId, packageType,
      // attemptedAtEpochMillis and outcome are the only ones always bound as values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `location_import_attempts` (`importId`,`packageType`,`envelopeVersion`,`schemaVersion`,`datasetId`,`payloadSha256`,`sourceSha256`,`attemptedAtEpochMillis`,`outcome`,`rowCount`,`warningCount`,`packageId`,`packageVersion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocationImportAttemptEntity) {
        statement.bindText(1, entity.importId)
        statement.bindText(2, entity.packageType)
        // Each nullable field follows the same pattern: read it once into a local, then call
        // bindNull or bind the value. A missing version, hash, count or package reference is
        // therefore stored as NULL.
        val _tmpEnvelopeVersion: Int? = entity.envelopeVersion
        if (_tmpEnvelopeVersion == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpEnvelopeVersion.toLong())
        }
        val _tmpSchemaVersion: Int? = entity.schemaVersion
        if (_tmpSchemaVersion == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSchemaVersion.toLong())
        }
        val _tmpDatasetId: String? = entity.datasetId
        if (_tmpDatasetId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDatasetId)
        }
        val _tmpPayloadSha256: String? = entity.payloadSha256
        if (_tmpPayloadSha256 == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpPayloadSha256)
        }
        val _tmpSourceSha256: String? = entity.sourceSha256
        if (_tmpSourceSha256 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSourceSha256)
        }
        // attemptedAtEpochMillis is always bound. importAttempt orders by it, newest first, to
        // pick the latest match.
        statement.bindLong(8, entity.attemptedAtEpochMillis)
        // outcome is stored exactly as given. importAttempt only matches rows whose outcome is the
        // text 'SUCCESS'.
        statement.bindText(9, entity.outcome)
        val _tmpRowCount: Int? = entity.rowCount
        if (_tmpRowCount == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpRowCount.toLong())
        }
        val _tmpWarningCount: Int? = entity.warningCount
        if (_tmpWarningCount == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpWarningCount.toLong())
        }
        val _tmpPackageId: String? = entity.packageId
        if (_tmpPackageId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpPackageId)
        }
        val _tmpPackageVersion: String? = entity.packageVersion
        if (_tmpPackageVersion == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpPackageVersion)
        }
      }
    }
    this.__insertAdapterOfLocationPackageRegistryEntity = object :
        EntityInsertAdapter<LocationPackageRegistryEntity>() {
      // Eighteen columns and eighteen placeholders. Because REPLACE removes a conflicting row
      // before inserting, none of the old row's values survive an upsert.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `location_package_registry` (`packageId`,`packageVersion`,`schemaVersion`,`displayName`,`publisherId`,`publisherName`,`sourceSha256`,`rowsSha256`,`rowCount`,`workCount`,`personalCount`,`zeroEvidenceCount`,`warningCount`,`installedAtEpochMillis`,`updatedAtEpochMillis`,`isActive`,`storageState`,`deviceFileName`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all eighteen columns in query order. No field is nullable here, so every entity
      // field must hold a value.
      protected override fun bind(statement: SQLiteStatement, entity: LocationPackageRegistryEntity) {
        statement.bindText(1, entity.packageId)
        statement.bindText(2, entity.packageVersion)
        statement.bindLong(3, entity.schemaVersion.toLong())
        statement.bindText(4, entity.displayName)
        statement.bindText(5, entity.publisherId)
        statement.bindText(6, entity.publisherName)
        statement.bindText(7, entity.sourceSha256)
        statement.bindText(8, entity.rowsSha256)
        statement.bindLong(9, entity.rowCount.toLong())
        statement.bindLong(10, entity.workCount.toLong())
        statement.bindLong(11, entity.personalCount.toLong())
        statement.bindLong(12, entity.zeroEvidenceCount.toLong())
        statement.bindLong(13, entity.warningCount.toLong())
        statement.bindLong(14, entity.installedAtEpochMillis)
        statement.bindLong(15, entity.updatedAtEpochMillis)
        // SQLite has no Boolean column type, so isActive is stored as 1 or 0.
        // activeLocationPackages filters on isActive = 1, and the readers treat any non-zero value
        // as true.
        val _tmp: Int = if (entity.isActive) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        // storageState text is stored as given. Only rows whose state equals 'READY' pass the
        // filter in activeLocationPackages.
        statement.bindText(17, entity.storageState)
        statement.bindText(18, entity.deviceFileName)
      }
    }
    this.__updateAdapterOfPrivateDatasetEntity = object :
        EntityDeleteOrUpdateAdapter<PrivateDatasetEntity>() {
      // The WHERE clause finds the row by singletonId, and the SET list also writes singletonId,
      // so the key appears twice among the parameters.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `private_dataset` SET `singletonId` = ?,`datasetId` = ?,`schemaVersion` = ?,`sourceSha256` = ?,`payloadSha256` = ?,`rowCount` = ?,`homeCount` = ?,`personalCount` = ?,`warningCount` = ?,`importedAtEpochMillis` = ?,`packageVersion` = ?,`sourceFormat` = ?,`sourceCreatedAtEpochMillis` = ?,`localRevision` = ?,`modifiedAtEpochMillis` = ? WHERE `singletonId` = ?"

      // Parameters 1 to 15 fill the SET list in column order, and parameter 16 fills the WHERE.
      // Both uses come from entity.singletonId, so this update never moves the row to another key.
      // If no row has that singletonId, nothing is written and no error is raised.
      protected override fun bind(statement: SQLiteStatement, entity: PrivateDatasetEntity) {
        statement.bindLong(1, entity.singletonId.toLong())
        statement.bindText(2, entity.datasetId)
        statement.bindLong(3, entity.schemaVersion.toLong())
        statement.bindText(4, entity.sourceSha256)
        statement.bindText(5, entity.payloadSha256)
        statement.bindLong(6, entity.rowCount.toLong())
        statement.bindLong(7, entity.homeCount.toLong())
        statement.bindLong(8, entity.personalCount.toLong())
        statement.bindLong(9, entity.warningCount.toLong())
        statement.bindLong(10, entity.importedAtEpochMillis)
        statement.bindText(11, entity.packageVersion)
        statement.bindText(12, entity.sourceFormat)
        statement.bindLong(13, entity.sourceCreatedAtEpochMillis)
        statement.bindLong(14, entity.localRevision)
        statement.bindLong(15, entity.modifiedAtEpochMillis)
        statement.bindLong(16, entity.singletonId.toLong())
      }
    }
  }

  /**
   * Inserts or replaces one location. The performSuspending flags ask for a writable connection
   * (isReadOnly false) wrapped in a transaction (inTransaction true). An exception rolls the
   * transaction back and propagates to the caller.
   */
  public override suspend fun upsertPrivateLocation(location: PrivateLocationEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrivateLocationEntity.insert(_connection, location)
  }

  /**
   * Adds the dataset row. A conflicting row raises the ABORT error, which rolls back the
   * transaction and surfaces from this suspend call.
   */
  public override suspend fun insertPrivateDataset(dataset: PrivateDatasetEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrivateDatasetEntity.insert(_connection, dataset)
  }

  /**
   * Inserts the whole list with one prepared statement inside one transaction. If any row
   * conflicts, the exception also rolls back the rows already inserted by this call. An empty list
   * inserts nothing.
   */
  public override suspend fun insertPrivateLocations(locations: List<PrivateLocationEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPrivateLocationEntityAbort.insert(_connection, locations)
  }

  /**
   * Saves one attempt row, replacing any existing row that conflicts with it on a key.
   */
  public override suspend fun insertImportAttempt(attempt: LocationImportAttemptEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationImportAttemptEntity.insert(_connection, attempt)
  }

  /**
   * Installs or refreshes a package row. Every column, including isActive and storageState, takes
   * its value from locationPackage rather than keeping the stored one, so a caller wanting to
   * preserve a flag must copy it in first.
   */
  public override suspend fun upsertLocationPackage(locationPackage: LocationPackageRegistryEntity):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationPackageRegistryEntity.insert(_connection, locationPackage)
  }

  /**
   * Updates the existing dataset row in place. The changed-row count from handle is dropped, so
   * the caller cannot tell from this call whether a row matched.
   */
  public override suspend fun updatePrivateDataset(dataset: PrivateDatasetEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfPrivateDatasetEntity.handle(_connection, dataset)
  }

  /**
   * Streams the whole registry, sorted by display name with ASCII case ignored and packageId
   * breaking ties, so equal names keep a stable order. The query re-runs and emits a new list each
   * time location_package_registry changes; an empty table emits an empty list.
   */
  public override fun observeLocationPackages(): Flow<List<LocationPackageRegistryEntity>> {
    val _sql: String = "SELECT * FROM location_package_registry ORDER BY displayName COLLATE NOCASE, packageId"
    // Only location_package_registry is watched, so changes to other tables do not trigger a new
    // emission.
    return createFlow(__db, false, arrayOf("location_package_registry")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per query run, before any stepping, and stay
        // valid for every row. A column missing from the table throws here.
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublisherId: Int = getColumnIndexOrThrow(_stmt, "publisherId")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisherName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfRowsSha256: Int = getColumnIndexOrThrow(_stmt, "rowsSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfWorkCount: Int = getColumnIndexOrThrow(_stmt, "workCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfZeroEvidenceCount: Int = getColumnIndexOrThrow(_stmt, "zeroEvidenceCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfInstalledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "installedAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStorageState: Int = getColumnIndexOrThrow(_stmt, "storageState")
        val _columnIndexOfDeviceFileName: Int = getColumnIndexOrThrow(_stmt, "deviceFileName")
        val _result: MutableList<LocationPackageRegistryEntity> = mutableListOf()
        // Each step moves to the next result row. The loop ends when step returns false after the
        // last row.
        while (_stmt.step()) {
          val _item: LocationPackageRegistryEntity
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSchemaVersion: Int
          // Integer columns come back as Long. toInt keeps only the low 32 bits, so a stored
          // 4294967297 would read as 1.
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublisherId: String
          _tmpPublisherId = _stmt.getText(_columnIndexOfPublisherId)
          val _tmpPublisherName: String
          _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpRowsSha256: String
          _tmpRowsSha256 = _stmt.getText(_columnIndexOfRowsSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpWorkCount: Int
          _tmpWorkCount = _stmt.getLong(_columnIndexOfWorkCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpZeroEvidenceCount: Int
          _tmpZeroEvidenceCount = _stmt.getLong(_columnIndexOfZeroEvidenceCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpInstalledAtEpochMillis: Long
          _tmpInstalledAtEpochMillis = _stmt.getLong(_columnIndexOfInstalledAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpIsActive: Boolean
          val _tmp: Int
          // Turns the stored integer back into a Boolean: 0 is false and any other value is true.
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStorageState: String
          _tmpStorageState = _stmt.getText(_columnIndexOfStorageState)
          val _tmpDeviceFileName: String
          _tmpDeviceFileName = _stmt.getText(_columnIndexOfDeviceFileName)
          // Arguments are passed by position, so they must stay in the entity constructor's order
          // whenever fields are added or moved.
          _item =
              LocationPackageRegistryEntity(_tmpPackageId,_tmpPackageVersion,_tmpSchemaVersion,_tmpDisplayName,_tmpPublisherId,_tmpPublisherName,_tmpSourceSha256,_tmpRowsSha256,_tmpRowCount,_tmpWorkCount,_tmpPersonalCount,_tmpZeroEvidenceCount,_tmpWarningCount,_tmpInstalledAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpIsActive,_tmpStorageState,_tmpDeviceFileName)
          _result.add(_item)
        }
        // The list is the lambda's value. The finally block closes the statement once the list is
        // built, and also if reading throws.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot copy of the same ordered registry that observeLocationPackages streams, read on a
   * read-only connection without a transaction.
   */
  public override suspend fun locationPackages(): List<LocationPackageRegistryEntity> {
    val _sql: String = "SELECT * FROM location_package_registry ORDER BY displayName COLLATE NOCASE, packageId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublisherId: Int = getColumnIndexOrThrow(_stmt, "publisherId")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisherName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfRowsSha256: Int = getColumnIndexOrThrow(_stmt, "rowsSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfWorkCount: Int = getColumnIndexOrThrow(_stmt, "workCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfZeroEvidenceCount: Int = getColumnIndexOrThrow(_stmt, "zeroEvidenceCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfInstalledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "installedAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStorageState: Int = getColumnIndexOrThrow(_stmt, "storageState")
        val _columnIndexOfDeviceFileName: Int = getColumnIndexOrThrow(_stmt, "deviceFileName")
        // An empty table leaves this list empty; the method never returns null.
        val _result: MutableList<LocationPackageRegistryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocationPackageRegistryEntity
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublisherId: String
          _tmpPublisherId = _stmt.getText(_columnIndexOfPublisherId)
          val _tmpPublisherName: String
          _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpRowsSha256: String
          _tmpRowsSha256 = _stmt.getText(_columnIndexOfRowsSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpWorkCount: Int
          _tmpWorkCount = _stmt.getLong(_columnIndexOfWorkCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpZeroEvidenceCount: Int
          _tmpZeroEvidenceCount = _stmt.getLong(_columnIndexOfZeroEvidenceCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpInstalledAtEpochMillis: Long
          _tmpInstalledAtEpochMillis = _stmt.getLong(_columnIndexOfInstalledAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStorageState: String
          _tmpStorageState = _stmt.getText(_columnIndexOfStorageState)
          val _tmpDeviceFileName: String
          _tmpDeviceFileName = _stmt.getText(_columnIndexOfDeviceFileName)
          _item =
              LocationPackageRegistryEntity(_tmpPackageId,_tmpPackageVersion,_tmpSchemaVersion,_tmpDisplayName,_tmpPublisherId,_tmpPublisherName,_tmpSourceSha256,_tmpRowsSha256,_tmpRowCount,_tmpWorkCount,_tmpPersonalCount,_tmpZeroEvidenceCount,_tmpWarningCount,_tmpInstalledAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpIsActive,_tmpStorageState,_tmpDeviceFileName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun activeLocationPackages(): List<LocationPackageRegistryEntity> {
    // Returns only rows with isActive equal to 1 and storageState equal to 'READY'. They are
    // ordered by packageId alone, not by display name as in the other registry queries.
    val _sql: String = "SELECT * FROM location_package_registry WHERE isActive = 1 AND storageState = 'READY' ORDER BY packageId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublisherId: Int = getColumnIndexOrThrow(_stmt, "publisherId")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisherName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfRowsSha256: Int = getColumnIndexOrThrow(_stmt, "rowsSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfWorkCount: Int = getColumnIndexOrThrow(_stmt, "workCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfZeroEvidenceCount: Int = getColumnIndexOrThrow(_stmt, "zeroEvidenceCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfInstalledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "installedAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStorageState: Int = getColumnIndexOrThrow(_stmt, "storageState")
        val _columnIndexOfDeviceFileName: Int = getColumnIndexOrThrow(_stmt, "deviceFileName")
        val _result: MutableList<LocationPackageRegistryEntity> = mutableListOf()
        // Uses the same row mapping as locationPackages. isActive is still decoded for each row,
        // even though the filter admits only the value 1.
        while (_stmt.step()) {
          val _item: LocationPackageRegistryEntity
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublisherId: String
          _tmpPublisherId = _stmt.getText(_columnIndexOfPublisherId)
          val _tmpPublisherName: String
          _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpRowsSha256: String
          _tmpRowsSha256 = _stmt.getText(_columnIndexOfRowsSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpWorkCount: Int
          _tmpWorkCount = _stmt.getLong(_columnIndexOfWorkCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpZeroEvidenceCount: Int
          _tmpZeroEvidenceCount = _stmt.getLong(_columnIndexOfZeroEvidenceCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpInstalledAtEpochMillis: Long
          _tmpInstalledAtEpochMillis = _stmt.getLong(_columnIndexOfInstalledAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStorageState: String
          _tmpStorageState = _stmt.getText(_columnIndexOfStorageState)
          val _tmpDeviceFileName: String
          _tmpDeviceFileName = _stmt.getText(_columnIndexOfDeviceFileName)
          _item =
              LocationPackageRegistryEntity(_tmpPackageId,_tmpPackageVersion,_tmpSchemaVersion,_tmpDisplayName,_tmpPublisherId,_tmpPublisherName,_tmpSourceSha256,_tmpRowsSha256,_tmpRowCount,_tmpWorkCount,_tmpPersonalCount,_tmpZeroEvidenceCount,_tmpWarningCount,_tmpInstalledAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpIsActive,_tmpStorageState,_tmpDeviceFileName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one package by packageId. It reads at most one row and returns null when nothing
   * matches.
   */
  public override suspend fun locationPackage(packageId: String): LocationPackageRegistryEntity? {
    val _sql: String = "SELECT * FROM location_package_registry WHERE packageId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The parameter is bound before the first step, because SQLite runs the statement with
        // whatever values are bound at that moment.
        _stmt.bindText(_argIndex, packageId)
        val _columnIndexOfPackageId: Int = getColumnIndexOrThrow(_stmt, "packageId")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfPublisherId: Int = getColumnIndexOrThrow(_stmt, "publisherId")
        val _columnIndexOfPublisherName: Int = getColumnIndexOrThrow(_stmt, "publisherName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfRowsSha256: Int = getColumnIndexOrThrow(_stmt, "rowsSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfWorkCount: Int = getColumnIndexOrThrow(_stmt, "workCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfZeroEvidenceCount: Int = getColumnIndexOrThrow(_stmt, "zeroEvidenceCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfInstalledAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "installedAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updatedAtEpochMillis")
        val _columnIndexOfIsActive: Int = getColumnIndexOrThrow(_stmt, "isActive")
        val _columnIndexOfStorageState: Int = getColumnIndexOrThrow(_stmt, "storageState")
        val _columnIndexOfDeviceFileName: Int = getColumnIndexOrThrow(_stmt, "deviceFileName")
        // step returns false when no row matches, which yields null instead of an exception.
        val _result: LocationPackageRegistryEntity?
        if (_stmt.step()) {
          val _tmpPackageId: String
          _tmpPackageId = _stmt.getText(_columnIndexOfPackageId)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpPublisherId: String
          _tmpPublisherId = _stmt.getText(_columnIndexOfPublisherId)
          val _tmpPublisherName: String
          _tmpPublisherName = _stmt.getText(_columnIndexOfPublisherName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpRowsSha256: String
          _tmpRowsSha256 = _stmt.getText(_columnIndexOfRowsSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpWorkCount: Int
          _tmpWorkCount = _stmt.getLong(_columnIndexOfWorkCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpZeroEvidenceCount: Int
          _tmpZeroEvidenceCount = _stmt.getLong(_columnIndexOfZeroEvidenceCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpInstalledAtEpochMillis: Long
          _tmpInstalledAtEpochMillis = _stmt.getLong(_columnIndexOfInstalledAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          val _tmpIsActive: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsActive).toInt()
          _tmpIsActive = _tmp != 0
          val _tmpStorageState: String
          _tmpStorageState = _stmt.getText(_columnIndexOfStorageState)
          val _tmpDeviceFileName: String
          _tmpDeviceFileName = _stmt.getText(_columnIndexOfDeviceFileName)
          _result =
              LocationPackageRegistryEntity(_tmpPackageId,_tmpPackageVersion,_tmpSchemaVersion,_tmpDisplayName,_tmpPublisherId,_tmpPublisherName,_tmpSourceSha256,_tmpRowsSha256,_tmpRowCount,_tmpWorkCount,_tmpPersonalCount,_tmpZeroEvidenceCount,_tmpWarningCount,_tmpInstalledAtEpochMillis,_tmpUpdatedAtEpochMillis,_tmpIsActive,_tmpStorageState,_tmpDeviceFileName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the row with singletonId 1. It emits null while that row is missing and a fresh entity
   * after every change to private_dataset. A row stored under any other singletonId is never
   * emitted.
   */
  public override fun observePrivateDataset(): Flow<PrivateDatasetEntity?> {
    val _sql: String = "SELECT * FROM private_dataset WHERE singletonId = 1"
    return createFlow(__db, false, arrayOf("private_dataset")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singletonId")
        val _columnIndexOfDatasetId: Int = getColumnIndexOrThrow(_stmt, "datasetId")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfHomeCount: Int = getColumnIndexOrThrow(_stmt, "homeCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfImportedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "importedAtEpochMillis")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSourceFormat: Int = getColumnIndexOrThrow(_stmt, "sourceFormat")
        val _columnIndexOfSourceCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "sourceCreatedAtEpochMillis")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "localRevision")
        val _columnIndexOfModifiedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "modifiedAtEpochMillis")
        // Only one row is read, because the filter fixes singletonId to 1.
        val _result: PrivateDatasetEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpDatasetId: String
          _tmpDatasetId = _stmt.getText(_columnIndexOfDatasetId)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpHomeCount: Int
          _tmpHomeCount = _stmt.getLong(_columnIndexOfHomeCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSourceFormat: String
          _tmpSourceFormat = _stmt.getText(_columnIndexOfSourceFormat)
          val _tmpSourceCreatedAtEpochMillis: Long
          _tmpSourceCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfSourceCreatedAtEpochMillis)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpModifiedAtEpochMillis: Long
          _tmpModifiedAtEpochMillis = _stmt.getLong(_columnIndexOfModifiedAtEpochMillis)
          _result =
              PrivateDatasetEntity(_tmpSingletonId,_tmpDatasetId,_tmpSchemaVersion,_tmpSourceSha256,_tmpPayloadSha256,_tmpRowCount,_tmpHomeCount,_tmpPersonalCount,_tmpWarningCount,_tmpImportedAtEpochMillis,_tmpPackageVersion,_tmpSourceFormat,_tmpSourceCreatedAtEpochMillis,_tmpLocalRevision,_tmpModifiedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the same singletonId 1 row. Returns null when the row is absent, for
   * example after deletePrivateDataset.
   */
  public override suspend fun privateDataset(): PrivateDatasetEntity? {
    val _sql: String = "SELECT * FROM private_dataset WHERE singletonId = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSingletonId: Int = getColumnIndexOrThrow(_stmt, "singletonId")
        val _columnIndexOfDatasetId: Int = getColumnIndexOrThrow(_stmt, "datasetId")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schemaVersion")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfPayloadSha256: Int = getColumnIndexOrThrow(_stmt, "payloadSha256")
        val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "rowCount")
        val _columnIndexOfHomeCount: Int = getColumnIndexOrThrow(_stmt, "homeCount")
        val _columnIndexOfPersonalCount: Int = getColumnIndexOrThrow(_stmt, "personalCount")
        val _columnIndexOfWarningCount: Int = getColumnIndexOrThrow(_stmt, "warningCount")
        val _columnIndexOfImportedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "importedAtEpochMillis")
        val _columnIndexOfPackageVersion: Int = getColumnIndexOrThrow(_stmt, "packageVersion")
        val _columnIndexOfSourceFormat: Int = getColumnIndexOrThrow(_stmt, "sourceFormat")
        val _columnIndexOfSourceCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "sourceCreatedAtEpochMillis")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "localRevision")
        val _columnIndexOfModifiedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "modifiedAtEpochMillis")
        val _result: PrivateDatasetEntity?
        if (_stmt.step()) {
          val _tmpSingletonId: Int
          _tmpSingletonId = _stmt.getLong(_columnIndexOfSingletonId).toInt()
          val _tmpDatasetId: String
          _tmpDatasetId = _stmt.getText(_columnIndexOfDatasetId)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpPayloadSha256: String
          _tmpPayloadSha256 = _stmt.getText(_columnIndexOfPayloadSha256)
          val _tmpRowCount: Int
          _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount).toInt()
          val _tmpHomeCount: Int
          _tmpHomeCount = _stmt.getLong(_columnIndexOfHomeCount).toInt()
          val _tmpPersonalCount: Int
          _tmpPersonalCount = _stmt.getLong(_columnIndexOfPersonalCount).toInt()
          val _tmpWarningCount: Int
          _tmpWarningCount = _stmt.getLong(_columnIndexOfWarningCount).toInt()
          val _tmpImportedAtEpochMillis: Long
          _tmpImportedAtEpochMillis = _stmt.getLong(_columnIndexOfImportedAtEpochMillis)
          val _tmpPackageVersion: String
          _tmpPackageVersion = _stmt.getText(_columnIndexOfPackageVersion)
          val _tmpSourceFormat: String
          _tmpSourceFormat = _stmt.getText(_columnIndexOfSourceFormat)
          val _tmpSourceCreatedAtEpochMillis: Long
          _tmpSourceCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfSourceCreatedAtEpochMillis)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpModifiedAtEpochMillis: Long
          _tmpModifiedAtEpochMillis = _stmt.getLong(_columnIndexOfModifiedAtEpochMillis)
          _result =
              PrivateDatasetEntity(_tmpSingletonId,_tmpDatasetId,_tmpSchemaVersion,_tmpSourceSha256,_tmpPayloadSha256,_tmpRowCount,_tmpHomeCount,_tmpPersonalCount,_tmpWarningCount,_tmpImportedAtEpochMillis,_tmpPackageVersion,_tmpSourceFormat,_tmpSourceCreatedAtEpochMillis,_tmpLocalRevision,_tmpModifiedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all locations ordered by personalId, unlike observePrivateLocations, which orders by
   * name. Lists from the two methods need not be in the same order.
   */
  public override suspend fun privateLocations(): List<PrivateLocationEntity> {
    val _sql: String = "SELECT * FROM private_locations ORDER BY personalId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPersonalId: Int = getColumnIndexOrThrow(_stmt, "personalId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfGateContinuationRadiusMeters: Int = getColumnIndexOrThrow(_stmt,
            "gateContinuationRadiusMeters")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfLocationType: Int = getColumnIndexOrThrow(_stmt, "locationType")
        val _columnIndexOfExternalSiteId: Int = getColumnIndexOrThrow(_stmt, "externalSiteId")
        val _result: MutableList<PrivateLocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrivateLocationEntity
          val _tmpPersonalId: String
          _tmpPersonalId = _stmt.getText(_columnIndexOfPersonalId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPostcode: String
          _tmpPostcode = _stmt.getText(_columnIndexOfPostcode)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          // Only the radius and the external site id are checked for NULL, matching the two fields
          // the insert adapters bind with bindNull. All other columns are read directly.
          val _tmpGateContinuationRadiusMeters: Int?
          if (_stmt.isNull(_columnIndexOfGateContinuationRadiusMeters)) {
            _tmpGateContinuationRadiusMeters = null
          } else {
            // A non-null radius comes back as Long and is narrowed to Int, reversing the widening
            // done on insert.
            _tmpGateContinuationRadiusMeters = _stmt.getLong(_columnIndexOfGateContinuationRadiusMeters).toInt()
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpLocationType: String
          _tmpLocationType = _stmt.getText(_columnIndexOfLocationType)
          val _tmpExternalSiteId: String?
          if (_stmt.isNull(_columnIndexOfExternalSiteId)) {
            _tmpExternalSiteId = null
          } else {
            _tmpExternalSiteId = _stmt.getText(_columnIndexOfExternalSiteId)
          }
          _item =
              PrivateLocationEntity(_tmpPersonalId,_tmpName,_tmpPostcode,_tmpLatitude,_tmpLongitude,_tmpGateContinuationRadiusMeters,_tmpRole,_tmpLocationType,_tmpExternalSiteId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams locations sorted by name with ASCII case ignored, with personalId as the tiebreaker.
   * It re-emits after any change to private_locations, including the bulk insert and the
   * delete-all.
   */
  public override fun observePrivateLocations(): Flow<List<PrivateLocationEntity>> {
    val _sql: String = "SELECT * FROM private_locations ORDER BY name COLLATE NOCASE, personalId"
    return createFlow(__db, false, arrayOf("private_locations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPersonalId: Int = getColumnIndexOrThrow(_stmt, "personalId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPostcode: Int = getColumnIndexOrThrow(_stmt, "postcode")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfGateContinuationRadiusMeters: Int = getColumnIndexOrThrow(_stmt,
            "gateContinuationRadiusMeters")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfLocationType: Int = getColumnIndexOrThrow(_stmt, "locationType")
        val _columnIndexOfExternalSiteId: Int = getColumnIndexOrThrow(_stmt, "externalSiteId")
        val _result: MutableList<PrivateLocationEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PrivateLocationEntity
          val _tmpPersonalId: String
          _tmpPersonalId = _stmt.getText(_columnIndexOfPersonalId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPostcode: String
          _tmpPostcode = _stmt.getText(_columnIndexOfPostcode)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpGateContinuationRadiusMeters: Int?
          if (_stmt.isNull(_columnIndexOfGateContinuationRadiusMeters)) {
            _tmpGateContinuationRadiusMeters = null
          } else {
            _tmpGateContinuationRadiusMeters = _stmt.getLong(_columnIndexOfGateContinuationRadiusMeters).toInt()
          }
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpLocationType: String
          _tmpLocationType = _stmt.getText(_columnIndexOfLocationType)
          val _tmpExternalSiteId: String?
          if (_stmt.isNull(_columnIndexOfExternalSiteId)) {
            _tmpExternalSiteId = null
          } else {
            _tmpExternalSiteId = _stmt.getText(_columnIndexOfExternalSiteId)
          }
          _item =
              PrivateLocationEntity(_tmpPersonalId,_tmpName,_tmpPostcode,_tmpLatitude,_tmpLongitude,_tmpGateContinuationRadiusMeters,_tmpRole,_tmpLocationType,_tmpExternalSiteId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the location with this personalId inside a write transaction. Deleting an id that does
   * not exist changes nothing, raises no error and returns no count.
   */
  public override suspend fun deletePrivateLocation(id: String): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM private_locations WHERE personalId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      // A DELETE produces no result rows, so a single step runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the active flag and updatedAtEpochMillis for one package and returns how many rows the
   * statement changed, so 0 means the packageId was not found. storageState and all other columns
   * are left as they are.
   */
  public override suspend fun updateLocationPackageActive(
    packageId: String,
    isActive: Boolean,
    updatedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE location_package_registry SET isActive = ?, updatedAtEpochMillis = ? WHERE packageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Converts the Boolean to 1 or 0 before binding, the same encoding the insert adapter uses and
    // activeLocationPackages filters on.
    val _tmp: Int = if (isActive) 1 else 0
    try {
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, packageId)
      // step runs the UPDATE. Its return value is ignored because an UPDATE yields no rows.
      _stmt.step()
      // getTotalChangedRows reports the change count of the most recent statement on this
      // connection. It has to run right after step, before any other statement on the same
      // connection, and its value becomes the method's result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes storageState and stamps updatedAtEpochMillis for one package, returning the number of
   * rows changed. The text is stored as given. activeLocationPackages includes the package only
   * when the state equals 'READY' and isActive is 1.
   */
  public override suspend fun updateLocationPackageStorageState(
    packageId: String,
    storageState: String,
    updatedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE location_package_registry SET storageState = ?, updatedAtEpochMillis = ? WHERE packageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, storageState)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, packageId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes one package's registry row and returns the changed-row count, which is 0 when no row
   * had that packageId.
   */
  public override suspend fun deleteLocationPackage(packageId: String): Int = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "DELETE FROM location_package_registry WHERE packageId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, packageId)
      // Step first and read the count second: reversing them would report the count from an
      // earlier statement.
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties private_locations with one statement inside a transaction. No count is returned, and
   * running it on an already empty table is not an error.
   */
  public override suspend fun deletePrivateLocations(): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM private_locations"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties private_dataset. Afterwards privateDataset returns null and observePrivateDataset
   * emits null.
   */
  public override suspend fun deletePrivateDataset(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM private_dataset"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Finds the newest successful attempt for this package type whose source hash matches, or
   * returns null if there is none.
   */
  public override suspend fun importAttempt(packageType: String, sourceSha256: String):
      LocationImportAttemptEntity? {
    // Applying lower to both sides makes the hash comparison ignore letter case, so hashes that
    // differ only in case still match. Only outcome 'SUCCESS' counts, and ORDER BY
    // attemptedAtEpochMillis DESC with LIMIT 1 keeps just the latest such attempt.
    val _sql: String = "SELECT * FROM location_import_attempts WHERE packageType = ? AND lower(sourceSha256) = lower(?) AND outcome = 'SUCCESS' ORDER BY attemptedAtEpochMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter 1 is the package type and parameter 2 the hash, in the order the question
        // marks appear in the query.
        _stmt.bindText(1, packageType)
        _stmt.bindText(2, sourceSha256)
        // step returns true only when a matching successful attempt exists; otherwise the method
        // returns null.
        if (_stmt.step()) {
          // Local helpers that look up the column by name on every call and turn SQL NULL into
          // null. They exist only inside this matching-row branch.
          fun text(column: String): String? = getColumnIndexOrThrow(_stmt, column).let { if (_stmt.isNull(it)) null else _stmt.getText(it) }
          fun int(column: String): Int? = getColumnIndexOrThrow(_stmt, column).let { if (_stmt.isNull(it)) null else _stmt.getLong(it).toInt() }
          // importId, packageType and outcome are forced non-null with !!, so a NULL in any of
          // them throws a NullPointerException here. attemptedAtEpochMillis is read with getLong
          // without a NULL check.
          LocationImportAttemptEntity(text("importId")!!, text("packageType")!!, int("envelopeVersion"),
              int("schemaVersion"), text("datasetId"), text("payloadSha256"), text("sourceSha256"),
              _stmt.getLong(getColumnIndexOrThrow(_stmt, "attemptedAtEpochMillis")), text("outcome")!!,
              int("rowCount"), int("warningCount"), text("packageId"), text("packageVersion"))
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column is converted inline to a
   * String, a number or a Boolean, so no converter classes are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
