/*
 * Builds and checks the on-device SQLite schema behind ActivityDatabase through Room's open
 * lifecycle, and hands out the two DAOs that read and write it. createOpenDelegate supplies a
 * version-7 delegate with three main jobs: createAllTables lays out eleven tables with their
 * indices and foreign keys, onOpen turns on foreign-key enforcement, and onValidateSchema compares
 * each table on disk with the expected columns, indices and keys. Derivation output forms a
 * cascade tree: deleting a derivation_runs row removes its travel_stop_entries and smart_journeys
 * rows, and those deletions remove the matching smart_journey_membership rows. The table lists in
 * createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and clearAllTables
 * must change together whenever a table is added, renamed or reshaped.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class ActivityDatabase_Impl : ActivityDatabase() {
  /**
   * Built on the first locationDao() call and then reused, so every caller of this database
   * instance shares one ActivityLocationDao_Impl. Kotlin's default lazy is synchronized, so
   * concurrent first calls still build only one instance.
   */
  private val _activityLocationDao: Lazy<ActivityLocationDao> = lazy {
    ActivityLocationDao_Impl(this)
  }

  /**
   * Built on the first derivationDao() call and then reused. Like the location DAO, it gets this
   * database as its constructor argument, so both DAOs work over the same connections and the same
   * invalidation tracker.
   */
  private val _activityDerivationDao: Lazy<ActivityDerivationDao> = lazy {
    ActivityDerivationDao_Impl(this)
  }

  /**
   * Room asks for this delegate when it opens the database file. The delegate's callbacks decide
   * how the schema is created, prepared for migration and validated, and each callback receives
   * the live connection to run its SQL on.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 7 is the schema version Room compares with the file's stored version to choose between
    // creating, opening and migrating. The first string is the identity hash that createAllTables
    // also writes into room_master_table, and the second is a legacy hash that Room also accepts
    // when it checks the stored value. If any table definition below changes while the version
    // stays at 7, existing files fail that hash check or onValidateSchema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7,
        "a339100302d5159180203d18417ea191", "1159ed0e7bdcfad28de1270cbaa16bce") {
      // Room calls this when it builds the schema in an empty file, before onCreate. IF NOT EXISTS
      // turns each statement into a no-op for a table or index that is already present, so a rerun
      // does not throw. It also means a table that already exists with different columns is left
      // as it is; onValidateSchema is what catches that case. Parent tables appear before the
      // tables whose foreign keys reference them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The two DEFAULT 0 columns carry the only column defaults in the whole schema.
        // onValidateSchema expects the default text "0" for both, so a file where either column
        // lacks this default fails validation even when the types match.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `private_dataset` (`singletonId` INTEGER NOT NULL, `datasetId` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `sourceSha256` TEXT NOT NULL, `payloadSha256` TEXT NOT NULL, `rowCount` INTEGER NOT NULL, `homeCount` INTEGER NOT NULL, `personalCount` INTEGER NOT NULL, `warningCount` INTEGER NOT NULL, `importedAtEpochMillis` INTEGER NOT NULL, `packageVersion` TEXT NOT NULL, `sourceFormat` TEXT NOT NULL, `sourceCreatedAtEpochMillis` INTEGER NOT NULL, `localRevision` INTEGER NOT NULL DEFAULT 0, `modifiedAtEpochMillis` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`singletonId`))")
        // personalId is the sole key column, so at most one row exists per personalId.
        // gateContinuationRadiusMeters and externalSiteId are the only nullable columns in this
        // table, and the REAL coordinates are both required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `private_locations` (`personalId` TEXT NOT NULL, `name` TEXT NOT NULL, `postcode` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `gateContinuationRadiusMeters` INTEGER, `role` TEXT NOT NULL, `locationType` TEXT NOT NULL, `externalSiteId` TEXT, PRIMARY KEY(`personalId`))")
        // This non-unique index serves equality filters on role, and any number of locations may
        // share the same role value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_private_locations_role` ON `private_locations` (`role`)")
        // Only importId, packageType, attemptedAtEpochMillis and outcome are required here. Every
        // other column may be null, so an attempt row can be stored even when the version, hash or
        // count fields were never filled in.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_import_attempts` (`importId` TEXT NOT NULL, `packageType` TEXT NOT NULL, `envelopeVersion` INTEGER, `schemaVersion` INTEGER, `datasetId` TEXT, `payloadSha256` TEXT, `sourceSha256` TEXT, `attemptedAtEpochMillis` INTEGER NOT NULL, `outcome` TEXT NOT NULL, `rowCount` INTEGER, `warningCount` INTEGER, `packageId` TEXT, `packageVersion` TEXT, PRIMARY KEY(`importId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_import_attempts_packageType` ON `location_import_attempts` (`packageType`)")
        // This index lets queries select a time range by attemptedAtEpochMillis or sort by it
        // without scanning the whole table. The packageType index above serves equality filters by
        // type in the same way.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_import_attempts_attemptedAtEpochMillis` ON `location_import_attempts` (`attemptedAtEpochMillis`)")
        // packageId is the only key column, so the table holds at most one row per package id,
        // whatever its packageVersion is. Every column is NOT NULL, which means every insert must
        // supply all eighteen values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_package_registry` (`packageId` TEXT NOT NULL, `packageVersion` TEXT NOT NULL, `schemaVersion` INTEGER NOT NULL, `displayName` TEXT NOT NULL, `publisherId` TEXT NOT NULL, `publisherName` TEXT NOT NULL, `sourceSha256` TEXT NOT NULL, `rowsSha256` TEXT NOT NULL, `rowCount` INTEGER NOT NULL, `workCount` INTEGER NOT NULL, `personalCount` INTEGER NOT NULL, `zeroEvidenceCount` INTEGER NOT NULL, `warningCount` INTEGER NOT NULL, `installedAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, `storageState` TEXT NOT NULL, `deviceFileName` TEXT NOT NULL, PRIMARY KEY(`packageId`))")
        // isActive and publisherId each get their own non-unique index. A query that filters on
        // both can use only one of them as its lookup and must check the other condition row by
        // row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_package_registry_isActive` ON `location_package_registry` (`isActive`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_location_package_registry_publisherId` ON `location_package_registry` (`publisherId`)")
        // Stores one row per eventId. The transition kind is kept as two integers, and
        // eventElapsedRealtimeNanos keeps the elapsed-clock reading next to the epoch times. This
        // table has no outgoing foreign keys, but activity_location_evidence references its
        // eventId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `raw_activity_transitions` (`eventId` TEXT NOT NULL, `ingestionIdentity` TEXT NOT NULL, `callbackBatchId` TEXT NOT NULL, `activityType` INTEGER NOT NULL, `transitionType` INTEGER NOT NULL, `eventElapsedRealtimeNanos` INTEGER NOT NULL, `eventTimeEpochMillis` INTEGER NOT NULL, `receivedTimeEpochMillis` INTEGER NOT NULL, `deliveryDelayMillis` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`eventId`))")
        // The UNIQUE index adds a second uniqueness rule beside the eventId key. Two rows with
        // different eventIds but the same ingestionIdentity break this constraint, so SQLite
        // rejects the second insert, and the outcome then depends on the DAO's conflict strategy.
        // This is the only unique index in the schema.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_raw_activity_transitions_ingestionIdentity` ON `raw_activity_transitions` (`ingestionIdentity`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_activity_transitions_eventTimeEpochMillis` ON `raw_activity_transitions` (`eventTimeEpochMillis`)")
        // Indexing callbackBatchId lets all transitions that share a batch id be found without a
        // full scan. Many rows may share one value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_activity_transitions_callbackBatchId` ON `raw_activity_transitions` (`callbackBatchId`)")
        // ON DELETE RESTRICT means a raw_activity_transitions row that still has evidence rows
        // cannot be deleted. SQLite refuses such a delete at once, even when foreign-key checks
        // are deferred, so the evidence has to be removed first. While foreign keys are on,
        // inserting evidence whose eventId has no matching transition also fails. Coordinates,
        // accuracy and both times are nullable, so a row can carry a status and an attempt time
        // without any coordinates.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_location_evidence` (`evidenceId` TEXT NOT NULL, `eventId` TEXT NOT NULL, `tagType` TEXT NOT NULL, `status` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `accuracyMeters` REAL, `fixTimeEpochMillis` INTEGER, `capturedTimeEpochMillis` INTEGER, `attemptedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`evidenceId`), FOREIGN KEY(`eventId`) REFERENCES `raw_activity_transitions`(`eventId`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // Indexing the child column eventId lets SQLite find a transition's evidence without a
        // full scan. The RESTRICT check also makes that lookup on every delete from
        // raw_activity_transitions.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_location_evidence_eventId` ON `activity_location_evidence` (`eventId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_location_evidence_attemptedAtEpochMillis` ON `activity_location_evidence` (`attemptedAtEpochMillis`)")
        // This table is the root of the derivation output: travel_stop_entries and smart_journeys
        // rows belong to a run through runId, and deleting a run removes them by cascade.
        // completedAtEpochMillis, publishedAtEpochMillis, both scope bounds,
        // personalDatasetSnapshot, staleReason and errorMessage are nullable, so a row can exist
        // before those values are known.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `derivation_runs` (`runId` TEXT NOT NULL, `startedAtEpochMillis` INTEGER NOT NULL, `completedAtEpochMillis` INTEGER, `status` TEXT NOT NULL, `rulesetId` TEXT NOT NULL, `rulesetVersion` INTEGER NOT NULL, `configSnapshotHash` TEXT NOT NULL, `activePackageSnapshot` TEXT NOT NULL, `personalDatasetSnapshot` TEXT, `matchingSnapshotFingerprint` TEXT NOT NULL, `inputFingerprint` TEXT NOT NULL, `scopeKind` TEXT NOT NULL, `scopeStartEpochMillis` INTEGER, `scopeEndExclusiveEpochMillis` INTEGER, `publicationState` TEXT NOT NULL, `publishedAtEpochMillis` INTEGER, `isStale` INTEGER NOT NULL, `staleReason` TEXT, `errorMessage` TEXT, PRIMARY KEY(`runId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_derivation_runs_startedAtEpochMillis` ON `derivation_runs` (`startedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_derivation_runs_status` ON `derivation_runs` (`status`)")
        // status, isStale and publicationState each have a separate single-column index. A query
        // that combines them can seek on one index only and must filter the rest row by row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_derivation_runs_isStale` ON `derivation_runs` (`isStale`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_derivation_runs_publicationState` ON `derivation_runs` (`publicationState`)")
        // The composite index is ordered scopeKind, then start, then end. A filter on scopeKind
        // alone, or on scopeKind plus scopeStartEpochMillis, can seek with it. A filter on either
        // bound without scopeKind cannot use it as a lookup.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_derivation_runs_scopeKind_scopeStartEpochMillis_scopeEndExclusiveEpochMillis` ON `derivation_runs` (`scopeKind`, `scopeStartEpochMillis`, `scopeEndExclusiveEpochMillis`)")
        // The key is (runId, derivedEntryId), so the same derivedEntryId can appear once in each
        // run. ON DELETE CASCADE removes a run's entries when its derivation_runs row is deleted,
        // and that removal reaches smart_journey_membership in turn. endEventId,
        // endTimeEpochMillis and durationMillis may be null, while startTimeEpochMillis, both GPS
        // quality columns and both provenance columns are required.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `travel_stop_entries` (`runId` TEXT NOT NULL, `derivedEntryId` TEXT NOT NULL, `entryType` TEXT NOT NULL, `status` TEXT NOT NULL, `startEventId` TEXT, `endEventId` TEXT, `sourceEventIds` TEXT NOT NULL, `startTimeEpochMillis` INTEGER NOT NULL, `endTimeEpochMillis` INTEGER, `durationMillis` INTEGER, `diagnosticNote` TEXT, `startGpsLatitude` REAL, `startGpsLongitude` REAL, `startGpsAccuracyMeters` REAL, `startGpsFixTimeEpochMillis` INTEGER, `startGpsCapturedTimeEpochMillis` INTEGER, `startGpsQuality` TEXT NOT NULL, `startPrimaryLocationKey` TEXT, `startLocationProvenance` TEXT NOT NULL, `endGpsLatitude` REAL, `endGpsLongitude` REAL, `endGpsAccuracyMeters` REAL, `endGpsFixTimeEpochMillis` INTEGER, `endGpsCapturedTimeEpochMillis` INTEGER, `endGpsQuality` TEXT NOT NULL, `endPrimaryLocationKey` TEXT, `endLocationProvenance` TEXT NOT NULL, `derivationVersion` INTEGER NOT NULL, `derivedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`runId`, `derivedEntryId`), FOREIGN KEY(`runId`) REFERENCES `derivation_runs`(`runId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The runId index supports per-run lookups and the cascade search when a derivation_runs
        // row is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_stop_entries_runId` ON `travel_stop_entries` (`runId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_stop_entries_startTimeEpochMillis` ON `travel_stop_entries` (`startTimeEpochMillis`)")
        // The indices on startTimeEpochMillis and entryType are not scoped by run, so a time-range
        // or type query without runId matches rows from every run that is still stored.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_travel_stop_entries_entryType` ON `travel_stop_entries` (`entryType`)")
        // This table uses the same (runId, id) key pattern and the same cascade from
        // derivation_runs as travel_stop_entries. Unlike entries, it requires endTimeEpochMillis.
        // Columns such as sourceTravelIds, locationPackageIds and matchedLocationTypes are plain
        // TEXT to SQLite, so any list structure inside them cannot be indexed or constrained by
        // this schema. rulesetId, rulesetVersion and configSnapshotHash share their names with
        // derivation_runs columns, so a journey row carries those values without a join.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `smart_journeys` (`runId` TEXT NOT NULL, `smartJourneyId` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `activityReportingDate` TEXT NOT NULL, `startTimeEpochMillis` INTEGER NOT NULL, `endTimeEpochMillis` INTEGER NOT NULL, `sourceTravelIds` TEXT NOT NULL, `sourceStopIds` TEXT NOT NULL, `sourceRawEventIds` TEXT NOT NULL, `legCount` INTEGER NOT NULL, `intermediateStopCount` INTEGER NOT NULL, `startLocationKey` TEXT, `startLocationState` TEXT NOT NULL, `startLocationName` TEXT, `finalLocationKey` TEXT, `finalLocationState` TEXT NOT NULL, `finalLocationName` TEXT, `intermediateLocationEvidence` TEXT NOT NULL, `workLocationPoints` INTEGER NOT NULL, `workTimePoints` INTEGER NOT NULL, `personalPoints` INTEGER NOT NULL, `assessment` TEXT NOT NULL, `assessmentRuleId` TEXT NOT NULL, `assessmentReason` TEXT NOT NULL, `timingContext` TEXT NOT NULL, `outOfHoursEvidenceLabel` TEXT, `gateEvidence` TEXT, `gateEvidenceQuality` TEXT, `independentWorkAnchor` INTEGER NOT NULL, `rulesetId` TEXT NOT NULL, `rulesetVersion` INTEGER NOT NULL, `configSnapshotHash` TEXT NOT NULL, `locationPackageIds` TEXT NOT NULL, `locationPackageHashes` TEXT NOT NULL, `matchedLocationTypes` TEXT NOT NULL, `matchedEvidenceClasses` TEXT NOT NULL, `derivedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`runId`, `smartJourneyId`), FOREIGN KEY(`runId`) REFERENCES `derivation_runs`(`runId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journeys_runId` ON `smart_journeys` (`runId`)")
        // activityReportingDate is TEXT, so this index orders and range-matches by string
        // comparison, not by numeric time.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journeys_activityReportingDate` ON `smart_journeys` (`activityReportingDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journeys_startTimeEpochMillis` ON `smart_journeys` (`startTimeEpochMillis`)")
        // The sourceFingerprint index is non-unique, so several journeys, within one run or across
        // runs, may share a fingerprint.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journeys_sourceFingerprint` ON `smart_journeys` (`sourceFingerprint`)")
        // Each row links one journey to one travel or stop entry of the same run. Both foreign
        // keys share runId, so a link can only join a journey and an entry from a single run.
        // Deleting either parent deletes the link, and deleting a run reaches the link through
        // both parents. The three-column key lets an entry appear at most once per journey, while
        // sequenceIndex, which is not part of the key, records the member order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `smart_journey_membership` (`runId` TEXT NOT NULL, `smartJourneyId` TEXT NOT NULL, `derivedEntryId` TEXT NOT NULL, `entryType` TEXT NOT NULL, `sequenceIndex` INTEGER NOT NULL, PRIMARY KEY(`runId`, `smartJourneyId`, `derivedEntryId`), FOREIGN KEY(`runId`, `smartJourneyId`) REFERENCES `smart_journeys`(`runId`, `smartJourneyId`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`runId`, `derivedEntryId`) REFERENCES `travel_stop_entries`(`runId`, `derivedEntryId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journey_membership_runId_smartJourneyId` ON `smart_journey_membership` (`runId`, `smartJourneyId`)")
        // Each index matches one foreign key's child columns in the same order. Cascades from
        // smart_journeys and from travel_stop_entries can therefore find their link rows without a
        // scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_smart_journey_membership_runId_derivedEntryId` ON `smart_journey_membership` (`runId`, `derivedEntryId`)")
        // This is a key-value table with one row per stateKey. The value is stored as text
        // alongside an update time, and there is no index beyond the key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_processing_state` (`stateKey` TEXT NOT NULL, `stateValue` TEXT NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`stateKey`))")
        // This is Room's own bookkeeping table. It does not appear in dropAllTables, the
        // invalidation tracker or clearAllTables, so those operations affect only the eleven app
        // tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps exactly one row, so a rerun overwrites the
        // stored hash instead of failing on the key. The string must equal the identity hash
        // passed to the delegate above, because Room compares the two on later opens.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a339100302d5159180203d18417ea191')")
      }

      // Drops the eleven app tables and keeps room_master_table. When Room rebuilds the schema
      // destructively instead of migrating, it calls this before createAllTables, which then
      // writes the master row again.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `private_dataset`")
        connection.execSQL("DROP TABLE IF EXISTS `private_locations`")
        connection.execSQL("DROP TABLE IF EXISTS `location_import_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `location_package_registry`")
        connection.execSQL("DROP TABLE IF EXISTS `raw_activity_transitions`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_location_evidence`")
        connection.execSQL("DROP TABLE IF EXISTS `derivation_runs`")
        connection.execSQL("DROP TABLE IF EXISTS `travel_stop_entries`")
        connection.execSQL("DROP TABLE IF EXISTS `smart_journeys`")
        connection.execSQL("DROP TABLE IF EXISTS `smart_journey_membership`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_processing_state`")
      }

      // Does nothing, so a freshly created file holds only empty tables plus the room_master_table
      // row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on each open after the schema has been created, migrated or checked. The foreign-key
      // setting and change tracking are therefore in place before any DAO query uses this
      // connection.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up Room's change tracking on this connection, so that writes to the tables named in
        // createInvalidationTracker notify observers.
        internalInitInvalidationTracker(connection)
      }

      // Before migrations run, this removes any FTS content-sync triggers Room has installed. This
      // schema declares no FTS tables, and the shadow-table map in createInvalidationTracker is
      // empty, so there are normally none to remove.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is done after migrations, so the schema left by the migrations must already
      // satisfy onValidateSchema as it stands.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the schema on disk with the expected one, one table at a time in creation order,
      // and stops at the first mismatch. Room runs this check after migrating. If a migration
      // leaves any column type, nullability, key position, default, index or foreign key different
      // from createAllTables, the open fails with the returned message.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // The expected columns are keyed by name. Each TableInfo.Column takes the name, the
        // declared type, the not-null flag, the 1-based primary-key position (0 means not part of
        // the key), the default value and where the expectation came from.
        val _columnsPrivateDataset: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks singletonId as the first and, in this table, the only primary-key
        // column. Every other column of private_dataset has position 0.
        _columnsPrivateDataset.put("singletonId", TableInfo.Column("singletonId", "INTEGER", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("datasetId", TableInfo.Column("datasetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("schemaVersion", TableInfo.Column("schemaVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("sourceSha256", TableInfo.Column("sourceSha256", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("payloadSha256", TableInfo.Column("payloadSha256", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("rowCount", TableInfo.Column("rowCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("homeCount", TableInfo.Column("homeCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("personalCount", TableInfo.Column("personalCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("warningCount", TableInfo.Column("warningCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("importedAtEpochMillis",
            TableInfo.Column("importedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("packageVersion", TableInfo.Column("packageVersion", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("sourceFormat", TableInfo.Column("sourceFormat", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("sourceCreatedAtEpochMillis",
            TableInfo.Column("sourceCreatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default "0" must match the default SQLite reports for this column, which is DEFAULT
        // 0 in createAllTables. The columns above expect no default at all.
        _columnsPrivateDataset.put("localRevision", TableInfo.Column("localRevision", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateDataset.put("modifiedAtEpochMillis",
            TableInfo.Column("modifiedAtEpochMillis", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // Empty sets still take part in the comparison. If the file's private_dataset has gained a
        // foreign key or an index, it does not match.
        val _foreignKeysPrivateDataset: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrivateDataset: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPrivateDataset: TableInfo = TableInfo("private_dataset", _columnsPrivateDataset,
            _foreignKeysPrivateDataset, _indicesPrivateDataset)
        // Reads the table's actual columns, foreign keys and indices through the connection. A
        // missing table yields no columns, so it fails the comparison below.
        val _existingPrivateDataset: TableInfo = read(connection, "private_dataset")
        // equals compares the table name, columns, foreign keys and indices structurally. Columns
        // are compared as a map keyed by name, so column order on disk does not matter.
        if (!_infoPrivateDataset.equals(_existingPrivateDataset)) {
          // Returns false with the entity class name, then the expected and found descriptions;
          // trimMargin removes everything up to and including the | at the start of each line.
          // Once this returns, no later table is checked, so a report names only the first
          // mismatching table.
          return RoomOpenDelegate.ValidationResult(false, """
              |private_dataset(uk.co.drameren.towertrailmc.data.activity.PrivateDatasetEntity).
              | Expected:
              |""".trimMargin() + _infoPrivateDataset + """
              |
              | Found:
              |""".trimMargin() + _existingPrivateDataset)
        }
        // Same pattern for private_locations, which adds one non-unique index on role and has no
        // foreign keys.
        val _columnsPrivateLocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPrivateLocations.put("personalId", TableInfo.Column("personalId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("postcode", TableInfo.Column("postcode", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("longitude", TableInfo.Column("longitude", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The false not-null flag matches the column being declared without NOT NULL. Flipping
        // this flag without changing createAllTables would make even a freshly created file fail
        // validation.
        _columnsPrivateLocations.put("gateContinuationRadiusMeters",
            TableInfo.Column("gateContinuationRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("role", TableInfo.Column("role", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("locationType", TableInfo.Column("locationType", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrivateLocations.put("externalSiteId", TableInfo.Column("externalSiteId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrivateLocations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPrivateLocations: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index name, unique flag, columns and sort orders must all match. A differently named
        // index on the same role column counts as a mismatch.
        _indicesPrivateLocations.add(TableInfo.Index("index_private_locations_role", false,
            listOf("role"), listOf("ASC")))
        val _infoPrivateLocations: TableInfo = TableInfo("private_locations",
            _columnsPrivateLocations, _foreignKeysPrivateLocations, _indicesPrivateLocations)
        val _existingPrivateLocations: TableInfo = read(connection, "private_locations")
        if (!_infoPrivateLocations.equals(_existingPrivateLocations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |private_locations(uk.co.drameren.towertrailmc.data.activity.PrivateLocationEntity).
              | Expected:
              |""".trimMargin() + _infoPrivateLocations + """
              |
              | Found:
              |""".trimMargin() + _existingPrivateLocations)
        }
        // For location import attempts, nine of the thirteen columns are expected to be nullable,
        // and importId is the sole key, matching createAllTables.
        val _columnsLocationImportAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationImportAttempts.put("importId", TableInfo.Column("importId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("packageType", TableInfo.Column("packageType", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("envelopeVersion",
            TableInfo.Column("envelopeVersion", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("schemaVersion", TableInfo.Column("schemaVersion",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("datasetId", TableInfo.Column("datasetId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("payloadSha256", TableInfo.Column("payloadSha256", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("sourceSha256", TableInfo.Column("sourceSha256", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("attemptedAtEpochMillis",
            TableInfo.Column("attemptedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("outcome", TableInfo.Column("outcome", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("rowCount", TableInfo.Column("rowCount", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("warningCount", TableInfo.Column("warningCount",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("packageId", TableInfo.Column("packageId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationImportAttempts.put("packageVersion", TableInfo.Column("packageVersion",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationImportAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationImportAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        // Two single-column indices, both non-unique and ascending, are expected here in addition
        // to the primary key.
        _indicesLocationImportAttempts.add(TableInfo.Index(
            "index_location_import_attempts_packageType", false, listOf("packageType"),
            listOf("ASC")))
        _indicesLocationImportAttempts.add(TableInfo.Index(
            "index_location_import_attempts_attemptedAtEpochMillis", false,
            listOf("attemptedAtEpochMillis"), listOf("ASC")))
        val _infoLocationImportAttempts: TableInfo = TableInfo("location_import_attempts",
            _columnsLocationImportAttempts, _foreignKeysLocationImportAttempts,
            _indicesLocationImportAttempts)
        val _existingLocationImportAttempts: TableInfo = read(connection,
            "location_import_attempts")
        if (!_infoLocationImportAttempts.equals(_existingLocationImportAttempts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_import_attempts(uk.co.drameren.towertrailmc.data.activity.LocationImportAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoLocationImportAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingLocationImportAttempts)
        }
        // For the package registry, all eighteen columns are expected NOT NULL, and packageId is
        // the sole primary-key column.
        val _columnsLocationPackageRegistry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationPackageRegistry.put("packageId", TableInfo.Column("packageId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("packageVersion",
            TableInfo.Column("packageVersion", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("schemaVersion",
            TableInfo.Column("schemaVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("displayName", TableInfo.Column("displayName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("publisherId", TableInfo.Column("publisherId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("publisherName", TableInfo.Column("publisherName", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("sourceSha256", TableInfo.Column("sourceSha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("rowsSha256", TableInfo.Column("rowsSha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("rowCount", TableInfo.Column("rowCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("workCount", TableInfo.Column("workCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("personalCount",
            TableInfo.Column("personalCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("zeroEvidenceCount",
            TableInfo.Column("zeroEvidenceCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("warningCount", TableInfo.Column("warningCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("installedAtEpochMillis",
            TableInfo.Column("installedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("isActive", TableInfo.Column("isActive", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("storageState", TableInfo.Column("storageState", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationPackageRegistry.put("deviceFileName",
            TableInfo.Column("deviceFileName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationPackageRegistry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationPackageRegistry: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both registry indices are expected as non-unique. A unique index on publisherId in the
        // file would fail validation even though it has the same name and column.
        _indicesLocationPackageRegistry.add(TableInfo.Index(
            "index_location_package_registry_isActive", false, listOf("isActive"), listOf("ASC")))
        _indicesLocationPackageRegistry.add(TableInfo.Index(
            "index_location_package_registry_publisherId", false, listOf("publisherId"),
            listOf("ASC")))
        val _infoLocationPackageRegistry: TableInfo = TableInfo("location_package_registry",
            _columnsLocationPackageRegistry, _foreignKeysLocationPackageRegistry,
            _indicesLocationPackageRegistry)
        val _existingLocationPackageRegistry: TableInfo = read(connection,
            "location_package_registry")
        if (!_infoLocationPackageRegistry.equals(_existingLocationPackageRegistry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_package_registry(uk.co.drameren.towertrailmc.data.activity.LocationPackageRegistryEntity).
              | Expected:
              |""".trimMargin() + _infoLocationPackageRegistry + """
              |
              | Found:
              |""".trimMargin() + _existingLocationPackageRegistry)
        }
        // For raw transitions, all ten columns are expected NOT NULL, with eventId at key position
        // 1.
        val _columnsRawActivityTransitions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRawActivityTransitions.put("eventId", TableInfo.Column("eventId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("ingestionIdentity",
            TableInfo.Column("ingestionIdentity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("callbackBatchId",
            TableInfo.Column("callbackBatchId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("activityType", TableInfo.Column("activityType",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("transitionType", TableInfo.Column("transitionType",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("eventElapsedRealtimeNanos",
            TableInfo.Column("eventElapsedRealtimeNanos", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("eventTimeEpochMillis",
            TableInfo.Column("eventTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("receivedTimeEpochMillis",
            TableInfo.Column("receivedTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("deliveryDelayMillis",
            TableInfo.Column("deliveryDelayMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRawActivityTransitions.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRawActivityTransitions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRawActivityTransitions: MutableSet<TableInfo.Index> = mutableSetOf()
        // Here true is the unique flag. It must match the UNIQUE index in createAllTables, so a
        // file whose ingestionIdentity index is plain fails validation at this table.
        _indicesRawActivityTransitions.add(TableInfo.Index(
            "index_raw_activity_transitions_ingestionIdentity", true, listOf("ingestionIdentity"),
            listOf("ASC")))
        _indicesRawActivityTransitions.add(TableInfo.Index(
            "index_raw_activity_transitions_eventTimeEpochMillis", false, listOf("eventTimeEpochMillis"),
            listOf("ASC")))
        _indicesRawActivityTransitions.add(TableInfo.Index(
            "index_raw_activity_transitions_callbackBatchId", false, listOf("callbackBatchId"),
            listOf("ASC")))
        val _infoRawActivityTransitions: TableInfo = TableInfo("raw_activity_transitions",
            _columnsRawActivityTransitions, _foreignKeysRawActivityTransitions,
            _indicesRawActivityTransitions)
        val _existingRawActivityTransitions: TableInfo = read(connection,
            "raw_activity_transitions")
        if (!_infoRawActivityTransitions.equals(_existingRawActivityTransitions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |raw_activity_transitions(uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity).
              | Expected:
              |""".trimMargin() + _infoRawActivityTransitions + """
              |
              | Found:
              |""".trimMargin() + _existingRawActivityTransitions)
        }
        // For location evidence, only the key, eventId, tagType, status and attemptedAtEpochMillis
        // are expected NOT NULL.
        val _columnsActivityLocationEvidence: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivityLocationEvidence.put("evidenceId", TableInfo.Column("evidenceId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("eventId", TableInfo.Column("eventId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("tagType", TableInfo.Column("tagType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("status", TableInfo.Column("status", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("latitude", TableInfo.Column("latitude", "REAL", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("longitude", TableInfo.Column("longitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("accuracyMeters",
            TableInfo.Column("accuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("fixTimeEpochMillis",
            TableInfo.Column("fixTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("capturedTimeEpochMillis",
            TableInfo.Column("capturedTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLocationEvidence.put("attemptedAtEpochMillis",
            TableInfo.Column("attemptedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityLocationEvidence: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey takes the parent table, the ON DELETE action, the ON UPDATE action, the child
        // columns and the parent columns, in that order. Here that is RESTRICT on delete and NO
        // ACTION on update, from eventId to eventId.
        _foreignKeysActivityLocationEvidence.add(TableInfo.ForeignKey("raw_activity_transitions",
            "RESTRICT", "NO ACTION", listOf("eventId"), listOf("eventId")))
        val _indicesActivityLocationEvidence: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivityLocationEvidence.add(TableInfo.Index(
            "index_activity_location_evidence_eventId", false, listOf("eventId"), listOf("ASC")))
        _indicesActivityLocationEvidence.add(TableInfo.Index(
            "index_activity_location_evidence_attemptedAtEpochMillis", false,
            listOf("attemptedAtEpochMillis"), listOf("ASC")))
        val _infoActivityLocationEvidence: TableInfo = TableInfo("activity_location_evidence",
            _columnsActivityLocationEvidence, _foreignKeysActivityLocationEvidence,
            _indicesActivityLocationEvidence)
        val _existingActivityLocationEvidence: TableInfo = read(connection,
            "activity_location_evidence")
        if (!_infoActivityLocationEvidence.equals(_existingActivityLocationEvidence)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity_location_evidence(uk.co.drameren.towertrailmc.data.activity.ActivityLocationEvidenceEntity).
              | Expected:
              |""".trimMargin() + _infoActivityLocationEvidence + """
              |
              | Found:
              |""".trimMargin() + _existingActivityLocationEvidence)
        }
        // For derivation runs, nineteen columns are expected, runId is the sole key, and there are
        // no foreign keys of its own.
        val _columnsDerivationRuns: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDerivationRuns.put("runId", TableInfo.Column("runId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("startedAtEpochMillis", TableInfo.Column("startedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("completedAtEpochMillis",
            TableInfo.Column("completedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("rulesetId", TableInfo.Column("rulesetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("rulesetVersion", TableInfo.Column("rulesetVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("configSnapshotHash",
            TableInfo.Column("configSnapshotHash", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("activePackageSnapshot",
            TableInfo.Column("activePackageSnapshot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("personalDatasetSnapshot",
            TableInfo.Column("personalDatasetSnapshot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("matchingSnapshotFingerprint",
            TableInfo.Column("matchingSnapshotFingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("inputFingerprint", TableInfo.Column("inputFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("scopeKind", TableInfo.Column("scopeKind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("scopeStartEpochMillis",
            TableInfo.Column("scopeStartEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("scopeEndExclusiveEpochMillis",
            TableInfo.Column("scopeEndExclusiveEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("publicationState", TableInfo.Column("publicationState", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("publishedAtEpochMillis",
            TableInfo.Column("publishedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // isStale is expected as a required INTEGER, matching its non-null declaration and the
        // index on it below.
        _columnsDerivationRuns.put("isStale", TableInfo.Column("isStale", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("staleReason", TableInfo.Column("staleReason", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDerivationRuns.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDerivationRuns: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDerivationRuns: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDerivationRuns.add(TableInfo.Index("index_derivation_runs_startedAtEpochMillis",
            false, listOf("startedAtEpochMillis"), listOf("ASC")))
        _indicesDerivationRuns.add(TableInfo.Index("index_derivation_runs_status", false,
            listOf("status"), listOf("ASC")))
        _indicesDerivationRuns.add(TableInfo.Index("index_derivation_runs_isStale", false,
            listOf("isStale"), listOf("ASC")))
        _indicesDerivationRuns.add(TableInfo.Index("index_derivation_runs_publicationState", false,
            listOf("publicationState"), listOf("ASC")))
        // The column list and the order list are paired by position, so the three ASC entries
        // apply to scopeKind, start and end in that order.
        _indicesDerivationRuns.add(TableInfo.Index(
            "index_derivation_runs_scopeKind_scopeStartEpochMillis_scopeEndExclusiveEpochMillis",
            false, listOf("scopeKind", "scopeStartEpochMillis", "scopeEndExclusiveEpochMillis"),
            listOf("ASC", "ASC", "ASC")))
        val _infoDerivationRuns: TableInfo = TableInfo("derivation_runs", _columnsDerivationRuns,
            _foreignKeysDerivationRuns, _indicesDerivationRuns)
        val _existingDerivationRuns: TableInfo = read(connection, "derivation_runs")
        if (!_infoDerivationRuns.equals(_existingDerivationRuns)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |derivation_runs(uk.co.drameren.towertrailmc.data.activity.DerivationRunEntity).
              | Expected:
              |""".trimMargin() + _infoDerivationRuns + """
              |
              | Found:
              |""".trimMargin() + _existingDerivationRuns)
        }
        // For travel/stop entries, runId and derivedEntryId are expected at key positions 1 and 2.
        val _columnsTravelStopEntries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTravelStopEntries.put("runId", TableInfo.Column("runId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Position 2 puts derivedEntryId second in the composite key, after runId, matching
        // PRIMARY KEY(runId, derivedEntryId). Swapping the two positions would not match.
        _columnsTravelStopEntries.put("derivedEntryId", TableInfo.Column("derivedEntryId", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("entryType", TableInfo.Column("entryType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startEventId", TableInfo.Column("startEventId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endEventId", TableInfo.Column("endEventId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("sourceEventIds", TableInfo.Column("sourceEventIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startTimeEpochMillis",
            TableInfo.Column("startTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endTimeEpochMillis", TableInfo.Column("endTimeEpochMillis",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("durationMillis", TableInfo.Column("durationMillis", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("diagnosticNote", TableInfo.Column("diagnosticNote", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsLatitude", TableInfo.Column("startGpsLatitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsLongitude", TableInfo.Column("startGpsLongitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsAccuracyMeters",
            TableInfo.Column("startGpsAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsFixTimeEpochMillis",
            TableInfo.Column("startGpsFixTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsCapturedTimeEpochMillis",
            TableInfo.Column("startGpsCapturedTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startGpsQuality", TableInfo.Column("startGpsQuality", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startPrimaryLocationKey",
            TableInfo.Column("startPrimaryLocationKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("startLocationProvenance",
            TableInfo.Column("startLocationProvenance", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsLatitude", TableInfo.Column("endGpsLatitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsLongitude", TableInfo.Column("endGpsLongitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsAccuracyMeters",
            TableInfo.Column("endGpsAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsFixTimeEpochMillis",
            TableInfo.Column("endGpsFixTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsCapturedTimeEpochMillis",
            TableInfo.Column("endGpsCapturedTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endGpsQuality", TableInfo.Column("endGpsQuality", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endPrimaryLocationKey",
            TableInfo.Column("endPrimaryLocationKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("endLocationProvenance",
            TableInfo.Column("endLocationProvenance", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("derivationVersion",
            TableInfo.Column("derivationVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTravelStopEntries.put("derivedAtEpochMillis",
            TableInfo.Column("derivedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTravelStopEntries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The expected foreign key is CASCADE on delete and NO ACTION on update, from runId to
        // derivation_runs.runId. A file created with any other delete action fails validation
        // here.
        _foreignKeysTravelStopEntries.add(TableInfo.ForeignKey("derivation_runs", "CASCADE",
            "NO ACTION", listOf("runId"), listOf("runId")))
        val _indicesTravelStopEntries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTravelStopEntries.add(TableInfo.Index("index_travel_stop_entries_runId", false,
            listOf("runId"), listOf("ASC")))
        _indicesTravelStopEntries.add(TableInfo.Index("index_travel_stop_entries_startTimeEpochMillis",
            false, listOf("startTimeEpochMillis"), listOf("ASC")))
        _indicesTravelStopEntries.add(TableInfo.Index("index_travel_stop_entries_entryType", false,
            listOf("entryType"), listOf("ASC")))
        val _infoTravelStopEntries: TableInfo = TableInfo("travel_stop_entries",
            _columnsTravelStopEntries, _foreignKeysTravelStopEntries, _indicesTravelStopEntries)
        val _existingTravelStopEntries: TableInfo = read(connection, "travel_stop_entries")
        if (!_infoTravelStopEntries.equals(_existingTravelStopEntries)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |travel_stop_entries(uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity).
              | Expected:
              |""".trimMargin() + _infoTravelStopEntries + """
              |
              | Found:
              |""".trimMargin() + _existingTravelStopEntries)
        }
        // For smart journeys, thirty-seven columns are expected: seven nullable ones covering
        // location keys and names and the gate and out-of-hours evidence, plus the (runId,
        // smartJourneyId) key.
        val _columnsSmartJourneys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmartJourneys.put("runId", TableInfo.Column("runId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("smartJourneyId", TableInfo.Column("smartJourneyId", "TEXT", true,
            2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("activityReportingDate",
            TableInfo.Column("activityReportingDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("startTimeEpochMillis", TableInfo.Column("startTimeEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("endTimeEpochMillis", TableInfo.Column("endTimeEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("sourceTravelIds", TableInfo.Column("sourceTravelIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("sourceStopIds", TableInfo.Column("sourceStopIds", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("sourceRawEventIds", TableInfo.Column("sourceRawEventIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("legCount", TableInfo.Column("legCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("intermediateStopCount",
            TableInfo.Column("intermediateStopCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("startLocationKey", TableInfo.Column("startLocationKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The start and final location states are required, while their keys and names may be
        // null, so a journey always records a state even when no location key was stored.
        _columnsSmartJourneys.put("startLocationState", TableInfo.Column("startLocationState", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("startLocationName", TableInfo.Column("startLocationName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("finalLocationKey", TableInfo.Column("finalLocationKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("finalLocationState", TableInfo.Column("finalLocationState",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("finalLocationName", TableInfo.Column("finalLocationName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("intermediateLocationEvidence",
            TableInfo.Column("intermediateLocationEvidence", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("workLocationPoints", TableInfo.Column("workLocationPoints",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("workTimePoints", TableInfo.Column("workTimePoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("personalPoints", TableInfo.Column("personalPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("assessment", TableInfo.Column("assessment", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("assessmentRuleId", TableInfo.Column("assessmentRuleId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("assessmentReason", TableInfo.Column("assessmentReason", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("timingContext", TableInfo.Column("timingContext", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("outOfHoursEvidenceLabel",
            TableInfo.Column("outOfHoursEvidenceLabel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("gateEvidence", TableInfo.Column("gateEvidence", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("gateEvidenceQuality", TableInfo.Column("gateEvidenceQuality",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // independentWorkAnchor is a required INTEGER, so every journey row must store a value for
        // it.
        _columnsSmartJourneys.put("independentWorkAnchor", TableInfo.Column("independentWorkAnchor",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("rulesetId", TableInfo.Column("rulesetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("rulesetVersion", TableInfo.Column("rulesetVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("configSnapshotHash", TableInfo.Column("configSnapshotHash",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("locationPackageIds", TableInfo.Column("locationPackageIds",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("locationPackageHashes", TableInfo.Column("locationPackageHashes",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("matchedLocationTypes", TableInfo.Column("matchedLocationTypes",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("matchedEvidenceClasses", TableInfo.Column("matchedEvidenceClasses",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneys.put("derivedAtEpochMillis", TableInfo.Column("derivedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmartJourneys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The expected foreign key is CASCADE from runId to derivation_runs, the same as for
        // travel_stop_entries.
        _foreignKeysSmartJourneys.add(TableInfo.ForeignKey("derivation_runs", "CASCADE", "NO ACTION",
            listOf("runId"), listOf("runId")))
        val _indicesSmartJourneys: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSmartJourneys.add(TableInfo.Index("index_smart_journeys_runId", false,
            listOf("runId"), listOf("ASC")))
        _indicesSmartJourneys.add(TableInfo.Index("index_smart_journeys_activityReportingDate", false,
            listOf("activityReportingDate"), listOf("ASC")))
        _indicesSmartJourneys.add(TableInfo.Index("index_smart_journeys_startTimeEpochMillis", false,
            listOf("startTimeEpochMillis"), listOf("ASC")))
        _indicesSmartJourneys.add(TableInfo.Index("index_smart_journeys_sourceFingerprint", false,
            listOf("sourceFingerprint"), listOf("ASC")))
        val _infoSmartJourneys: TableInfo = TableInfo("smart_journeys", _columnsSmartJourneys,
            _foreignKeysSmartJourneys, _indicesSmartJourneys)
        val _existingSmartJourneys: TableInfo = read(connection, "smart_journeys")
        if (!_infoSmartJourneys.equals(_existingSmartJourneys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |smart_journeys(uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity).
              | Expected:
              |""".trimMargin() + _infoSmartJourneys + """
              |
              | Found:
              |""".trimMargin() + _existingSmartJourneys)
        }
        // For membership, the key spans three columns at positions 1, 2 and 3, in the same order
        // as PRIMARY KEY(runId, smartJourneyId, derivedEntryId).
        val _columnsSmartJourneyMembership: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmartJourneyMembership.put("runId", TableInfo.Column("runId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneyMembership.put("smartJourneyId", TableInfo.Column("smartJourneyId",
            "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneyMembership.put("derivedEntryId", TableInfo.Column("derivedEntryId",
            "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSmartJourneyMembership.put("entryType", TableInfo.Column("entryType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // sequenceIndex is required but not unique. Two members of one journey can share an index
        // value, and the schema does not prevent this.
        _columnsSmartJourneyMembership.put("sequenceIndex", TableInfo.Column("sequenceIndex",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSmartJourneyMembership: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This composite foreign key lists its columns in order on both sides. It links (runId,
        // smartJourneyId) to the primary key of smart_journeys, which SQLite requires to be a key
        // or a unique index there.
        _foreignKeysSmartJourneyMembership.add(TableInfo.ForeignKey("smart_journeys", "CASCADE",
            "NO ACTION", listOf("runId", "smartJourneyId"), listOf("runId", "smartJourneyId")))
        // The second composite foreign key links (runId, derivedEntryId) to the primary key of
        // travel_stop_entries. Its CASCADE action removes the link when the entry goes.
        _foreignKeysSmartJourneyMembership.add(TableInfo.ForeignKey("travel_stop_entries", "CASCADE",
            "NO ACTION", listOf("runId", "derivedEntryId"), listOf("runId", "derivedEntryId")))
        val _indicesSmartJourneyMembership: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSmartJourneyMembership.add(TableInfo.Index(
            "index_smart_journey_membership_runId_smartJourneyId", false, listOf("runId",
            "smartJourneyId"), listOf("ASC", "ASC")))
        _indicesSmartJourneyMembership.add(TableInfo.Index(
            "index_smart_journey_membership_runId_derivedEntryId", false, listOf("runId",
            "derivedEntryId"), listOf("ASC", "ASC")))
        val _infoSmartJourneyMembership: TableInfo = TableInfo("smart_journey_membership",
            _columnsSmartJourneyMembership, _foreignKeysSmartJourneyMembership,
            _indicesSmartJourneyMembership)
        val _existingSmartJourneyMembership: TableInfo = read(connection, "smart_journey_membership")
        if (!_infoSmartJourneyMembership.equals(_existingSmartJourneyMembership)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |smart_journey_membership(uk.co.drameren.towertrailmc.data.activity.SmartJourneyMembershipEntity).
              | Expected:
              |""".trimMargin() + _infoSmartJourneyMembership + """
              |
              | Found:
              |""".trimMargin() + _existingSmartJourneyMembership)
        }
        // For the processing state table, three required columns are expected, with no indices or
        // foreign keys.
        val _columnsActivityProcessingState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivityProcessingState.put("stateKey", TableInfo.Column("stateKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityProcessingState.put("stateValue", TableInfo.Column("stateValue", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityProcessingState.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityProcessingState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivityProcessingState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActivityProcessingState: TableInfo = TableInfo("activity_processing_state",
            _columnsActivityProcessingState, _foreignKeysActivityProcessingState,
            _indicesActivityProcessingState)
        val _existingActivityProcessingState: TableInfo = read(connection,
            "activity_processing_state")
        if (!_infoActivityProcessingState.equals(_existingActivityProcessingState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity_processing_state(uk.co.drameren.towertrailmc.data.activity.ActivityProcessingStateEntity).
              | Expected:
              |""".trimMargin() + _infoActivityProcessingState + """
              |
              | Found:
              |""".trimMargin() + _existingActivityProcessingState)
        }
        // Reached only when all eleven tables matched. Room then finishes opening the database.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    // The delegate is returned without side effects. Room invokes its callbacks later, during the
    // open.
    return _openDelegate
  }

  /**
   * Builds the tracker that watches all eleven app tables. Both maps are empty because the schema
   * declares no FTS tables or views. A table added to createAllTables but left out of this list
   * would not notify observers when it changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "private_dataset",
        "private_locations", "location_import_attempts", "location_package_registry",
        "raw_activity_transitions", "activity_location_evidence", "derivation_runs",
        "travel_stop_entries", "smart_journeys", "smart_journey_membership",
        "activity_processing_state")
  }

  /**
   * Deletes every row from the app tables and keeps the tables, indices and room_master_table. The
   * true argument tells the base class that the schema has foreign keys. The order matters for the
   * RESTRICT key: activity_location_evidence comes before raw_activity_transitions, because SQLite
   * applies RESTRICT immediately and would reject deleting transitions that still have evidence.
   * With foreign keys on, emptying derivation_runs already cascades to the three tables listed
   * after it.
   */
  public override fun clearAllTables() {
    super.performClear(true, "private_dataset", "private_locations", "location_import_attempts",
        "location_package_registry", "activity_location_evidence", "raw_activity_transitions",
        "derivation_runs", "travel_stop_entries", "smart_journeys", "smart_journey_membership",
        "activity_processing_state")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so Room can check
   * them against the converters supplied to the builder. The contents of each list come from the
   * DAO implementations.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ActivityLocationDao::class, ActivityLocationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActivityDerivationDao::class, ActivityDerivationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration specs have to be supplied for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      /**
       * Returns an empty list, so no automatic migrations come from this class. Moving a file from
       * an older version to 7 depends entirely on the migrations or fallback given to the builder.
       */
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built ActivityLocationDao_Impl on every call. The first call
   * constructs it.
   */
  public override fun locationDao(): ActivityLocationDao = _activityLocationDao.value

  /**
   * Returns the same lazily built ActivityDerivationDao_Impl on every call. The first call
   * constructs it.
   */
  public override fun derivationDao(): ActivityDerivationDao = _activityDerivationDao.value
}
