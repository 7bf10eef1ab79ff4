/*
 * Describes an eleven-table SQLite schema for vehicles, odometer readings, one mileage report per
 * vehicle and accounting date, and the journey, review and checkpoint rows that hang off each
 * report, and serves the one DAO over it. The Room base class drives the open delegate:
 * createAllTables on a new database, onValidateSchema to compare live tables with the expected
 * shape, and onOpen on every open to switch on foreign keys and start change tracking. Foreign
 * keys form a tree under mileage_reports that deletes by cascade, while vehicles and readings are
 * guarded by RESTRICT. The same table list recurs in create, drop, validate, tracker and clear
 * code, so a schema change must be made in all five and in the version and identity hash.
 */
package uk.co.drameren.towertrailmc.data.mileage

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

/**
 * Silences warnings about unchecked casts, deprecated or to-be-removed APIs and redundant
 * projections across the whole class; it has no effect at run time.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MileageDatabase_Impl : MileageDatabase() {
  /**
   * Built on the first call to mileageDao() and reused after that. Kotlin's default lazy is
   * synchronized, so concurrent first calls still produce a single MileageDao_Impl bound to this
   * database.
   */
  private val _mileageDao: Lazy<MileageDao> = lazy {
    MileageDao_Impl(this)
  }

  /**
   * The base class asks for this delegate while opening the database. Every callback on it works
   * only through the connection it is handed and reads no field of this class.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 4 is the schema version the base class compares with the version stored in the file
    // to decide whether migrations run. The first hash must equal the value written into
    // room_master_table at the end of createAllTables, and the second is accepted as an
    // alternative identity. Changing any table below without changing these values leaves the
    // stored identity and this code out of step.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "ead9ece2771f9746cbe895620b0e3f82", "7fbf202f99ed4aa12d3f44ee5539747c") {
      // Runs on a database that has no schema yet, and again after the schema has been dropped.
      // Each statement uses IF NOT EXISTS, so tables or indices that already exist are skipped
      // rather than aborting the run. SQLite does not check foreign-key targets at CREATE time,
      // but parents are still created before the tables that reference them.
      public override fun createAllTables(connection: SQLiteConnection) {
        // vehicleId is a TEXT primary key, so every id is supplied by the caller rather than by
        // SQLite rowids. Nickname, make, model, fuel type, oil type and bluetoothName may be NULL;
        // registration, both timestamps and isActive may not.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vehicles` (`vehicleId` TEXT NOT NULL, `registration` TEXT NOT NULL, `nickname` TEXT, `make` TEXT, `model` TEXT, `fuelType` TEXT, `oilType` TEXT, `bluetoothName` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `isActive` INTEGER NOT NULL, PRIMARY KEY(`vehicleId`))")
        // Not unique: two vehicle rows may share a registration, and the index only speeds lookups
        // by it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_vehicles_registration` ON `vehicles` (`registration`)")
        // Each reading belongs to one vehicle. ON DELETE RESTRICT makes deleting a vehicle that
        // still has readings fail while foreign keys are on, and ON UPDATE CASCADE rewrites
        // vehicleId here if the vehicle's id changes. accountingDate is TEXT, so equality and
        // ordering depend on the exact string format the caller writes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `odometer_readings` (`readingId` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `accountingDate` TEXT NOT NULL, `odometerMiles` INTEGER NOT NULL, `readingKind` TEXT NOT NULL, `recordedAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `note` TEXT, PRIMARY KEY(`readingId`), FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`vehicleId`) ON UPDATE CASCADE ON DELETE RESTRICT )")
        // Lets SQLite find a vehicle's readings, and check the RESTRICT rule when a vehicle is
        // deleted, without scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_odometer_readings_vehicleId` ON `odometer_readings` (`vehicleId`)")
        // At most one reading per vehicle, date and kind. A second row with the same vehicle, the
        // same date and the same readingKind violates this index, and the outcome then depends on
        // the conflict strategy the DAO uses. Two different kinds on the same date are allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_odometer_readings_vehicleId_accountingDate_readingKind` ON `odometer_readings` (`vehicleId`, `accountingDate`, `readingKind`)")
        // A report ties a vehicle and accounting date to two readings. All three references
        // RESTRICT deletes, so a reading used as previous or closing reading cannot be deleted
        // while the report exists, and a vehicle with reports cannot be deleted either. Id changes
        // in the parents cascade into this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mileage_reports` (`mileageReportId` TEXT NOT NULL, `vehicleId` TEXT NOT NULL, `accountingDate` TEXT NOT NULL, `previousReadingId` TEXT NOT NULL, `closingReadingId` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `journeyReviewedAtEpochMillis` INTEGER, `note` TEXT, PRIMARY KEY(`mileageReportId`), FOREIGN KEY(`vehicleId`) REFERENCES `vehicles`(`vehicleId`) ON UPDATE CASCADE ON DELETE RESTRICT , FOREIGN KEY(`previousReadingId`) REFERENCES `odometer_readings`(`readingId`) ON UPDATE CASCADE ON DELETE RESTRICT , FOREIGN KEY(`closingReadingId`) REFERENCES `odometer_readings`(`readingId`) ON UPDATE CASCADE ON DELETE RESTRICT )")
        // One report per vehicle per accounting date; a second report for the same pair violates
        // this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mileage_reports_vehicleId_accountingDate` ON `mileage_reports` (`vehicleId`, `accountingDate`)")
        // Not unique, so one reading may be the previous reading of several reports. The index
        // serves joins and the RESTRICT check when a reading is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mileage_reports_previousReadingId` ON `mileage_reports` (`previousReadingId`)")
        // Unique, so a reading can close at most one report. With the non-unique index above, a
        // chain where report A closes on reading R and report B starts from R is allowed, but two
        // reports closing on R are not.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mileage_reports_closingReadingId` ON `mileage_reports` (`closingReadingId`)")
        // At most one row per report, since mileageReportId is both the primary key and the
        // foreign key; deleting the report deletes this row by cascade. attemptCount,
        // comparisonStatus, hasNewActivity, hasRevisedActivity and unresolvedEvidenceCount are NOT
        // NULL with no default, so every insert must supply them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mileage_activity_states` (`mileageReportId` TEXT NOT NULL, `copyStatus` TEXT NOT NULL, `statusMessage` TEXT, `activityRunId` TEXT, `activityPublishedAtEpochMillis` INTEGER, `candidateSetFingerprint` TEXT, `candidateCount` INTEGER, `includedCountAtReview` INTEGER, `ignoredCountAtReview` INTEGER, `manualCountAtReview` INTEGER, `attemptCount` INTEGER NOT NULL, `lastAttemptAtEpochMillis` INTEGER, `reviewedAtEpochMillis` INTEGER, `updatedAtEpochMillis` INTEGER NOT NULL, `comparisonStatus` TEXT NOT NULL, `comparisonMessage` TEXT, `comparisonCheckedAtEpochMillis` INTEGER, `hasNewActivity` INTEGER NOT NULL, `hasRevisedActivity` INTEGER NOT NULL, `unresolvedEvidenceCount` INTEGER NOT NULL, `latestCheckpointId` TEXT, PRIMARY KEY(`mileageReportId`), FOREIGN KEY(`mileageReportId`) REFERENCES `mileage_reports`(`mileageReportId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mileage_activity_states_mileageReportId` ON `mileage_activity_states` (`mileageReportId`)")
        // Each row is one source journey copied into one report, carrying many ruleset,
        // fingerprint and snapshot fields with it. The four groups of thirteen columns under
        // startFrozen_, endFrozen_, startAnnotation_ and endAnnotation_ share one layout and are
        // all nullable, so an absent group is stored as all NULLs. endpointDetailsFrozen is the
        // only column in the schema with a DEFAULT, so an insert that omits it still satisfies NOT
        // NULL with 0. Deleting the report cascades here.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `copied_journeys` (`copiedJourneyId` TEXT NOT NULL, `mileageReportId` TEXT NOT NULL, `sourceSmartJourneyId` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `copyBatchId` TEXT NOT NULL, `copiedAtEpochMillis` INTEGER NOT NULL, `reviewState` TEXT NOT NULL, `note` TEXT, `ignoreReason` TEXT, `startTimeEpochMillis` INTEGER NOT NULL, `endTimeEpochMillis` INTEGER NOT NULL, `sourceTravelIds` TEXT NOT NULL, `sourceStopIds` TEXT NOT NULL, `sourceRawEventIds` TEXT NOT NULL, `legCount` INTEGER NOT NULL, `intermediateStopCount` INTEGER NOT NULL, `startLocationKey` TEXT, `startLocationState` TEXT NOT NULL, `startLocationName` TEXT, `finalLocationKey` TEXT, `finalLocationState` TEXT NOT NULL, `finalLocationName` TEXT, `intermediateLocationEvidence` TEXT NOT NULL, `workLocationPoints` INTEGER NOT NULL, `workTimePoints` INTEGER NOT NULL, `personalPoints` INTEGER NOT NULL, `assessment` TEXT NOT NULL, `assessmentRuleId` TEXT NOT NULL, `assessmentReason` TEXT NOT NULL, `timingContext` TEXT NOT NULL, `outOfHoursEvidenceLabel` TEXT, `gateEvidence` TEXT, `gateEvidenceQuality` TEXT, `independentWorkAnchor` INTEGER NOT NULL, `activityRunId` TEXT NOT NULL, `activityDerivedAtEpochMillis` INTEGER NOT NULL, `activityPublishedAtEpochMillis` INTEGER NOT NULL, `activityScopeKind` TEXT NOT NULL, `activityScopeStartEpochMillis` INTEGER, `activityScopeEndExclusiveEpochMillis` INTEGER, `rulesetId` TEXT NOT NULL, `rulesetVersion` INTEGER NOT NULL, `configSnapshotHash` TEXT NOT NULL, `inputFingerprint` TEXT NOT NULL, `matchingSnapshotFingerprint` TEXT NOT NULL, `activePackageSnapshot` TEXT NOT NULL, `personalDatasetSnapshot` TEXT, `locationPackageIds` TEXT NOT NULL, `locationPackageHashes` TEXT NOT NULL, `matchedLocationTypes` TEXT NOT NULL, `matchedEvidenceClasses` TEXT NOT NULL, `revisionOfSnapshotId` TEXT, `endpointDetailsFrozen` INTEGER NOT NULL DEFAULT 0, `startFrozen_name` TEXT, `startFrozen_postcode` TEXT, `startFrozen_latitude` REAL, `startFrozen_longitude` REAL, `startFrozen_locationType` TEXT, `startFrozen_role` TEXT, `startFrozen_gateRadiusMeters` INTEGER, `startFrozen_externalId` TEXT, `startFrozen_stableKey` TEXT, `startFrozen_ownership` TEXT, `startFrozen_sourceVersion` TEXT, `startFrozen_sourceHash` TEXT, `startFrozen_sourceFlag` TEXT, `endFrozen_name` TEXT, `endFrozen_postcode` TEXT, `endFrozen_latitude` REAL, `endFrozen_longitude` REAL, `endFrozen_locationType` TEXT, `endFrozen_role` TEXT, `endFrozen_gateRadiusMeters` INTEGER, `endFrozen_externalId` TEXT, `endFrozen_stableKey` TEXT, `endFrozen_ownership` TEXT, `endFrozen_sourceVersion` TEXT, `endFrozen_sourceHash` TEXT, `endFrozen_sourceFlag` TEXT, `startAnnotation_name` TEXT, `startAnnotation_postcode` TEXT, `startAnnotation_latitude` REAL, `startAnnotation_longitude` REAL, `startAnnotation_locationType` TEXT, `startAnnotation_role` TEXT, `startAnnotation_gateRadiusMeters` INTEGER, `startAnnotation_externalId` TEXT, `startAnnotation_stableKey` TEXT, `startAnnotation_ownership` TEXT, `startAnnotation_sourceVersion` TEXT, `startAnnotation_sourceHash` TEXT, `startAnnotation_sourceFlag` TEXT, `endAnnotation_name` TEXT, `endAnnotation_postcode` TEXT, `endAnnotation_latitude` REAL, `endAnnotation_longitude` REAL, `endAnnotation_locationType` TEXT, `endAnnotation_role` TEXT, `endAnnotation_gateRadiusMeters` INTEGER, `endAnnotation_externalId` TEXT, `endAnnotation_stableKey` TEXT, `endAnnotation_ownership` TEXT, `endAnnotation_sourceVersion` TEXT, `endAnnotation_sourceHash` TEXT, `endAnnotation_sourceFlag` TEXT, PRIMARY KEY(`copiedJourneyId`), FOREIGN KEY(`mileageReportId`) REFERENCES `mileage_reports`(`mileageReportId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Serves listing a report's copied journeys and the cascade from mileage_reports without a
        // full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copied_journeys_mileageReportId` ON `copied_journeys` (`mileageReportId`)")
        // Not unique, so the same source journey may appear under many reports, or several times
        // in one report with different fingerprints.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copied_journeys_sourceSmartJourneyId` ON `copied_journeys` (`sourceSmartJourneyId`)")
        // The same source journey can be copied into a report again only under a different
        // sourceFingerprint. For example rows (R1, J7, f1) and (R1, J7, f2) can coexist, but a
        // second (R1, J7, f1) violates this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_copied_journeys_mileageReportId_sourceSmartJourneyId_sourceFingerprint` ON `copied_journeys` (`mileageReportId`, `sourceSmartJourneyId`, `sourceFingerprint`)")
        // Members are keyed by the pair (copiedJourneyId, derivedEntryId), so a derivedEntryId may
        // recur under different copied journeys but only once under each; deleting the copied
        // journey cascades to its members. Both GPS quality columns and both provenance columns
        // are NOT NULL although every coordinate and fix time is nullable, so a member with no fix
        // must still carry those four values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `copied_journey_members` (`copiedJourneyId` TEXT NOT NULL, `derivedEntryId` TEXT NOT NULL, `entryType` TEXT NOT NULL, `sequenceIndex` INTEGER NOT NULL, `status` TEXT NOT NULL, `startEventId` TEXT, `endEventId` TEXT, `sourceEventIds` TEXT NOT NULL, `startTimeEpochMillis` INTEGER NOT NULL, `endTimeEpochMillis` INTEGER, `diagnosticNote` TEXT, `startGpsLatitude` REAL, `startGpsLongitude` REAL, `startGpsAccuracyMeters` REAL, `startGpsFixTimeEpochMillis` INTEGER, `startGpsCapturedTimeEpochMillis` INTEGER, `startGpsQuality` TEXT NOT NULL, `startPrimaryLocationKey` TEXT, `startLocationProvenance` TEXT NOT NULL, `endGpsLatitude` REAL, `endGpsLongitude` REAL, `endGpsAccuracyMeters` REAL, `endGpsFixTimeEpochMillis` INTEGER, `endGpsCapturedTimeEpochMillis` INTEGER, `endGpsQuality` TEXT NOT NULL, `endPrimaryLocationKey` TEXT, `endLocationProvenance` TEXT NOT NULL, `derivationVersion` INTEGER NOT NULL, PRIMARY KEY(`copiedJourneyId`, `derivedEntryId`), FOREIGN KEY(`copiedJourneyId`) REFERENCES `copied_journeys`(`copiedJourneyId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Declared both here and in the expected index set in onValidateSchema; the two
        // declarations must change together.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_copied_journey_members_copiedJourneyId` ON `copied_journey_members` (`copiedJourneyId`)")
        // Unlike copied_journeys, these rows carry no source id or fingerprint, and both times and
        // both location texts may be NULL, so a partly filled row can be stored. The startDetails_
        // and endDetails_ groups use the same thirteen-column layout as the endpoint groups of
        // copied_journeys. Deleting the report deletes these rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `manual_journeys` (`manualJourneyId` TEXT NOT NULL, `mileageReportId` TEXT NOT NULL, `startTimeEpochMillis` INTEGER, `endTimeEpochMillis` INTEGER, `startLocationText` TEXT, `endLocationText` TEXT, `purpose` TEXT, `note` TEXT, `reviewState` TEXT NOT NULL, `ignoreReason` TEXT, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, `startDetails_name` TEXT, `startDetails_postcode` TEXT, `startDetails_latitude` REAL, `startDetails_longitude` REAL, `startDetails_locationType` TEXT, `startDetails_role` TEXT, `startDetails_gateRadiusMeters` INTEGER, `startDetails_externalId` TEXT, `startDetails_stableKey` TEXT, `startDetails_ownership` TEXT, `startDetails_sourceVersion` TEXT, `startDetails_sourceHash` TEXT, `startDetails_sourceFlag` TEXT, `endDetails_name` TEXT, `endDetails_postcode` TEXT, `endDetails_latitude` REAL, `endDetails_longitude` REAL, `endDetails_locationType` TEXT, `endDetails_role` TEXT, `endDetails_gateRadiusMeters` INTEGER, `endDetails_externalId` TEXT, `endDetails_stableKey` TEXT, `endDetails_ownership` TEXT, `endDetails_sourceVersion` TEXT, `endDetails_sourceHash` TEXT, `endDetails_sourceFlag` TEXT, PRIMARY KEY(`manualJourneyId`), FOREIGN KEY(`mileageReportId`) REFERENCES `mileage_reports`(`mileageReportId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_manual_journeys_mileageReportId` ON `manual_journeys` (`mileageReportId`)")
        // Many checkpoint rows may exist per report, each with a time window, three NOT NULL
        // counts and a result; all of them go when the report is deleted. The ruleset and snapshot
        // fields are nullable here although the same-named fields of copied_journeys are NOT NULL,
        // so a checkpoint can be stored without them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_review_checkpoints` (`checkpointId` TEXT NOT NULL, `mileageReportId` TEXT NOT NULL, `checkedAtEpochMillis` INTEGER NOT NULL, `windowStartEpochMillis` INTEGER NOT NULL, `windowEndEpochMillis` INTEGER NOT NULL, `candidateSetFingerprint` TEXT, `activityGenerationId` TEXT, `activityPublishedAtEpochMillis` INTEGER, `rulesetId` TEXT, `rulesetVersion` INTEGER, `configSnapshotHash` TEXT, `matchingSnapshotFingerprint` TEXT, `activePackageSnapshot` TEXT, `personalDatasetSnapshot` TEXT, `includedCount` INTEGER NOT NULL, `ignoredCount` INTEGER NOT NULL, `manualCount` INTEGER NOT NULL, `result` TEXT NOT NULL, `successful` INTEGER NOT NULL, `unresolvedEvidence` INTEGER NOT NULL, PRIMARY KEY(`checkpointId`), FOREIGN KEY(`mileageReportId`) REFERENCES `mileage_reports`(`mileageReportId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Serves listing a report's checkpoints and the cascade delete from mileage_reports.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_checkpoints_mileageReportId` ON `activity_review_checkpoints` (`mileageReportId`)")
        // Spans checkpoints of every report, so ordering or range filtering by check time can use
        // the index instead of a scan; it is not unique, so several checkpoints may share a
        // timestamp.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_checkpoints_checkedAtEpochMillis` ON `activity_review_checkpoints` (`checkedAtEpochMillis`)")
        // Candidates belong to a report and cascade from it. lastSeenCheckpointId is plain NOT
        // NULL text with no foreign key, so it is not checked against activity_review_checkpoints
        // and is not cleared when that checkpoint row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_review_candidates` (`reviewCandidateId` TEXT NOT NULL, `mileageReportId` TEXT NOT NULL, `candidateIdentity` TEXT NOT NULL, `sourceSmartJourneyId` TEXT, `sourceFingerprint` TEXT, `kind` TEXT NOT NULL, `decision` TEXT NOT NULL, `changeReason` TEXT NOT NULL, `detectedAtEpochMillis` INTEGER NOT NULL, `decidedAtEpochMillis` INTEGER, `lastSeenCheckpointId` TEXT NOT NULL, `isCurrent` INTEGER NOT NULL, `activityGenerationId` TEXT, `candidateSetFingerprint` TEXT, `startTimeEpochMillis` INTEGER NOT NULL, `endTimeEpochMillis` INTEGER NOT NULL, `startLocationName` TEXT, `finalLocationName` TEXT, `assessment` TEXT NOT NULL, `assessmentReason` TEXT NOT NULL, PRIMARY KEY(`reviewCandidateId`), FOREIGN KEY(`mileageReportId`) REFERENCES `mileage_reports`(`mileageReportId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Serves listing a report's candidates and the cascade delete from mileage_reports.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_candidates_mileageReportId` ON `activity_review_candidates` (`mileageReportId`)")
        // A report holds at most one candidate per candidateIdentity: a second row for the pair
        // (R1, I1) violates this index, so changes to a known candidate must reuse its existing
        // row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_activity_review_candidates_mileageReportId_candidateIdentity` ON `activity_review_candidates` (`mileageReportId`, `candidateIdentity`)")
        // Not unique and spanning every report, so it narrows filters on isCurrent alone; lookups
        // by report use the two indexes above.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_candidates_isCurrent` ON `activity_review_candidates` (`isCurrent`)")
        // Links a review candidate to copied journeys; the pair is the primary key, so each link
        // is stored once. Deleting either the candidate or the copied journey removes the link,
        // and deleting a report reaches these rows through both of those cascades.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_review_candidate_overlaps` (`reviewCandidateId` TEXT NOT NULL, `historicalCopiedJourneyId` TEXT NOT NULL, PRIMARY KEY(`reviewCandidateId`, `historicalCopiedJourneyId`), FOREIGN KEY(`reviewCandidateId`) REFERENCES `activity_review_candidates`(`reviewCandidateId`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`historicalCopiedJourneyId`) REFERENCES `copied_journeys`(`copiedJourneyId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Serves finding a candidate's links and the cascade when the candidate is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_candidate_overlaps_reviewCandidateId` ON `activity_review_candidate_overlaps` (`reviewCandidateId`)")
        // Serves finding links from the copied-journey side and the cascade when a copied journey
        // is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_activity_review_candidate_overlaps_historicalCopiedJourneyId` ON `activity_review_candidate_overlaps` (`historicalCopiedJourneyId`)")
        // Both columns reference copied_journeys, so each row links one copied journey snapshot to
        // another row of the same table. Deleting either snapshot removes the link by cascade, and
        // the pair as primary key keeps each link unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snapshot_revision_links` (`revisedSnapshotId` TEXT NOT NULL, `historicalSnapshotId` TEXT NOT NULL, PRIMARY KEY(`revisedSnapshotId`, `historicalSnapshotId`), FOREIGN KEY(`revisedSnapshotId`) REFERENCES `copied_journeys`(`copiedJourneyId`) ON UPDATE CASCADE ON DELETE CASCADE , FOREIGN KEY(`historicalSnapshotId`) REFERENCES `copied_journeys`(`copiedJourneyId`) ON UPDATE CASCADE ON DELETE CASCADE )")
        // Serves lookups from the revised side and the cascade when that snapshot is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_snapshot_revision_links_revisedSnapshotId` ON `snapshot_revision_links` (`revisedSnapshotId`)")
        // Serves lookups from the historical side and the cascade when that snapshot is deleted.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_snapshot_revision_links_historicalSnapshotId` ON `snapshot_revision_links` (`historicalSnapshotId`)")
        // Bookkeeping table that holds the identity hash checked on open; it is left out of
        // dropAllTables, onValidateSchema and the tracker list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id keeps a single row and overwrites any earlier hash.
        // The value must equal the first hash passed to RoomOpenDelegate above, or the identity
        // check on a later open no longer matches.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ead9ece2771f9746cbe895620b0e3f82')")
      }

      // Removes all eleven entity tables when the base class resets the schema; their indices go
      // with them, and room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // IF EXISTS lets the reset run on a database that lacks some of the tables; the order
        // follows createAllTables, so parent tables are dropped before the tables that reference
        // them.
        connection.execSQL("DROP TABLE IF EXISTS `vehicles`")
        connection.execSQL("DROP TABLE IF EXISTS `odometer_readings`")
        connection.execSQL("DROP TABLE IF EXISTS `mileage_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `mileage_activity_states`")
        connection.execSQL("DROP TABLE IF EXISTS `copied_journeys`")
        connection.execSQL("DROP TABLE IF EXISTS `copied_journey_members`")
        connection.execSQL("DROP TABLE IF EXISTS `manual_journeys`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_review_checkpoints`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_review_candidates`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_review_candidate_overlaps`")
        connection.execSQL("DROP TABLE IF EXISTS `snapshot_revision_links`")
      }

      // No extra step after creation; createAllTables has already written the identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time the database is opened, after any creation or migration has finished.
      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection, so writes to the tables listed in
        // createInvalidationTracker can be reported to observers of those tables.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations and removes any full-text-search sync triggers, so a migration can
      // alter tables without those triggers firing. This schema declares no FTS tables, and the
      // shadow-table map in createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No post-migration step; the migrated schema is checked by onValidateSchema.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live schema against the expected shape one table at a time, in createAllTables
      // order. It returns at the first mismatch with a message naming the table and entity and
      // printing the expected and found descriptions, so later tables are not checked in that
      // call; only when all eleven match is the result valid. Each TableInfo.Column argument list
      // reads name, type, not-null flag, primary-key position (0 means not in the key), default
      // value, origin.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Expected columns are keyed by name, so their order in the map does not matter; names,
        // types, nullability, key positions and defaults do.
        val _columnsVehicles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Position 1 marks vehicleId as the first and only key column; every other vehicles column
        // uses 0.
        _columnsVehicles.put("vehicleId", TableInfo.Column("vehicleId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("registration", TableInfo.Column("registration", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("nickname", TableInfo.Column("nickname", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("make", TableInfo.Column("make", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("model", TableInfo.Column("model", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("fuelType", TableInfo.Column("fuelType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("oilType", TableInfo.Column("oilType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("bluetoothName", TableInfo.Column("bluetoothName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVehicles.put("isActive", TableInfo.Column("isActive", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // vehicles references no other table, so its expected foreign-key set stays empty; a
        // foreign key added to the CREATE statement but not here makes this table fail validation.
        val _foreignKeysVehicles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVehicles: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, unique flag, columns and per-column sort order; false matches
        // the plain CREATE INDEX in createAllTables.
        _indicesVehicles.add(TableInfo.Index("index_vehicles_registration", false,
            listOf("registration"), listOf("ASC")))
        val _infoVehicles: TableInfo = TableInfo("vehicles", _columnsVehicles, _foreignKeysVehicles,
            _indicesVehicles)
        // Reads the table's actual columns, foreign keys and indices from the open connection for
        // comparison with the expected TableInfo.
        val _existingVehicles: TableInfo = read(connection, "vehicles")
        // Any difference, such as a column whose nullability changed or a missing index, fails
        // validation for the whole database.
        if (!_infoVehicles.equals(_existingVehicles)) {
          // false marks the schema invalid; the text joins table name, entity class name and both
          // descriptions so the mismatch can be located from the error message alone.
          return RoomOpenDelegate.ValidationResult(false, """
              |vehicles(uk.co.drameren.towertrailmc.data.mileage.VehicleEntity).
              | Expected:
              |""".trimMargin() + _infoVehicles + """

              | Found:
              |""".trimMargin() + _existingVehicles)
        }
        // Expected shape of odometer_readings, built the same way as for vehicles.
        val _columnsOdometerReadings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOdometerReadings.put("readingId", TableInfo.Column("readingId", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("vehicleId", TableInfo.Column("vehicleId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("accountingDate", TableInfo.Column("accountingDate", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("odometerMiles", TableInfo.Column("odometerMiles", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("readingKind", TableInfo.Column("readingKind", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("recordedAtEpochMillis",
            TableInfo.Column("recordedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOdometerReadings.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // ForeignKey arguments read parent table, on-delete action, on-update action, child
        // columns, parent columns.
        val _foreignKeysOdometerReadings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // RESTRICT on delete and CASCADE on update, as in the CREATE statement; the action strings
        // must match it exactly.
        _foreignKeysOdometerReadings.add(TableInfo.ForeignKey("vehicles", "RESTRICT", "CASCADE",
            listOf("vehicleId"), listOf("vehicleId")))
        val _indicesOdometerReadings: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOdometerReadings.add(TableInfo.Index("index_odometer_readings_vehicleId", false,
            listOf("vehicleId"), listOf("ASC")))
        // true matches the UNIQUE keyword; declaring the same three columns as non-unique would
        // describe a different index and fail validation.
        _indicesOdometerReadings.add(TableInfo.Index(
            "index_odometer_readings_vehicleId_accountingDate_readingKind", true,
            listOf("vehicleId", "accountingDate", "readingKind"), listOf("ASC", "ASC", "ASC")))
        val _infoOdometerReadings: TableInfo = TableInfo("odometer_readings",
            _columnsOdometerReadings, _foreignKeysOdometerReadings, _indicesOdometerReadings)
        // A table missing from the file comes back with no columns, so it differs from the
        // expected shape and fails here.
        val _existingOdometerReadings: TableInfo = read(connection, "odometer_readings")
        if (!_infoOdometerReadings.equals(_existingOdometerReadings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |odometer_readings(uk.co.drameren.towertrailmc.data.mileage.OdometerReadingEntity).
              | Expected:
              |""".trimMargin() + _infoOdometerReadings + """

              | Found:
              |""".trimMargin() + _existingOdometerReadings)
        }
        // Expected shape of mileage_reports; its two reading columns and its vehicle column each
        // get their own foreign key below.
        val _columnsMileageReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMileageReports.put("mileageReportId", TableInfo.Column("mileageReportId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("vehicleId", TableInfo.Column("vehicleId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("accountingDate", TableInfo.Column("accountingDate", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("previousReadingId", TableInfo.Column("previousReadingId",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("closingReadingId", TableInfo.Column("closingReadingId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("journeyReviewedAtEpochMillis",
            TableInfo.Column("journeyReviewedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageReports.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMileageReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMileageReports.add(TableInfo.ForeignKey("vehicles", "RESTRICT", "CASCADE",
            listOf("vehicleId"), listOf("vehicleId")))
        // Two separate keys to the same parent table, one for each reading column; both must be
        // present, each with its own child column.
        _foreignKeysMileageReports.add(TableInfo.ForeignKey("odometer_readings", "RESTRICT",
            "CASCADE", listOf("previousReadingId"), listOf("readingId")))
        _foreignKeysMileageReports.add(TableInfo.ForeignKey("odometer_readings", "RESTRICT",
            "CASCADE", listOf("closingReadingId"), listOf("readingId")))
        // Three indices: the unique vehicle and date pair, the non-unique previous reading and the
        // unique closing reading.
        val _indicesMileageReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMileageReports.add(TableInfo.Index(
            "index_mileage_reports_vehicleId_accountingDate", true, listOf("vehicleId",
            "accountingDate"), listOf("ASC", "ASC")))
        _indicesMileageReports.add(TableInfo.Index("index_mileage_reports_previousReadingId", false,
            listOf("previousReadingId"), listOf("ASC")))
        // Unique, matching the closing-reading index in createAllTables, while the
        // previous-reading index above is non-unique.
        _indicesMileageReports.add(TableInfo.Index("index_mileage_reports_closingReadingId", true,
            listOf("closingReadingId"), listOf("ASC")))
        val _infoMileageReports: TableInfo = TableInfo("mileage_reports", _columnsMileageReports,
            _foreignKeysMileageReports, _indicesMileageReports)
        // Compared only after vehicles and odometer_readings have matched, since any earlier
        // mismatch has already returned.
        val _existingMileageReports: TableInfo = read(connection, "mileage_reports")
        if (!_infoMileageReports.equals(_existingMileageReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mileage_reports(uk.co.drameren.towertrailmc.data.mileage.MileageReportEntity).
              | Expected:
              |""".trimMargin() + _infoMileageReports + """

              | Found:
              |""".trimMargin() + _existingMileageReports)
        }
        // Expected shape of mileage_activity_states; its single key column doubles as the
        // reference to mileage_reports.
        val _columnsMileageActivityStates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMileageActivityStates.put("mileageReportId", TableInfo.Column("mileageReportId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("copyStatus", TableInfo.Column("copyStatus", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("statusMessage", TableInfo.Column("statusMessage", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("activityRunId", TableInfo.Column("activityRunId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("activityPublishedAtEpochMillis",
            TableInfo.Column("activityPublishedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("candidateSetFingerprint",
            TableInfo.Column("candidateSetFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("candidateCount", TableInfo.Column("candidateCount",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("includedCountAtReview",
            TableInfo.Column("includedCountAtReview", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("ignoredCountAtReview",
            TableInfo.Column("ignoredCountAtReview", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("manualCountAtReview",
            TableInfo.Column("manualCountAtReview", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("attemptCount", TableInfo.Column("attemptCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("lastAttemptAtEpochMillis",
            TableInfo.Column("lastAttemptAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("reviewedAtEpochMillis",
            TableInfo.Column("reviewedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("comparisonStatus", TableInfo.Column("comparisonStatus",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("comparisonMessage", TableInfo.Column("comparisonMessage",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("comparisonCheckedAtEpochMillis",
            TableInfo.Column("comparisonCheckedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("hasNewActivity", TableInfo.Column("hasNewActivity",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("hasRevisedActivity",
            TableInfo.Column("hasRevisedActivity", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("unresolvedEvidenceCount",
            TableInfo.Column("unresolvedEvidenceCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMileageActivityStates.put("latestCheckpointId",
            TableInfo.Column("latestCheckpointId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMileageActivityStates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE on delete here, unlike the RESTRICT keys of the vehicle and reading references
        // above.
        _foreignKeysMileageActivityStates.add(TableInfo.ForeignKey("mileage_reports", "CASCADE",
            "CASCADE", listOf("mileageReportId"), listOf("mileageReportId")))
        val _indicesMileageActivityStates: MutableSet<TableInfo.Index> = mutableSetOf()
        // Covers the same single column as the primary key; it is still part of the expected set,
        // so the live table must carry it too.
        _indicesMileageActivityStates.add(TableInfo.Index(
            "index_mileage_activity_states_mileageReportId", true, listOf("mileageReportId"),
            listOf("ASC")))
        // Bundles the expected columns, foreign keys and indices under the table name used by read
        // below.
        val _infoMileageActivityStates: TableInfo = TableInfo("mileage_activity_states",
            _columnsMileageActivityStates, _foreignKeysMileageActivityStates,
            _indicesMileageActivityStates)
        val _existingMileageActivityStates: TableInfo = read(connection, "mileage_activity_states")
        if (!_infoMileageActivityStates.equals(_existingMileageActivityStates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |mileage_activity_states(uk.co.drameren.towertrailmc.data.mileage.MileageActivityStateEntity).
              | Expected:
              |""".trimMargin() + _infoMileageActivityStates + """

              | Found:
              |""".trimMargin() + _existingMileageActivityStates)
        }
        // Expected columns of copied_journeys in CREATE order, including all four thirteen-column
        // endpoint groups; the map must hold every column of the CREATE statement.
        val _columnsCopiedJourneys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCopiedJourneys.put("copiedJourneyId", TableInfo.Column("copiedJourneyId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("mileageReportId", TableInfo.Column("mileageReportId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("sourceSmartJourneyId",
            TableInfo.Column("sourceSmartJourneyId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("copyBatchId", TableInfo.Column("copyBatchId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("copiedAtEpochMillis",
            TableInfo.Column("copiedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("reviewState", TableInfo.Column("reviewState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("ignoreReason", TableInfo.Column("ignoreReason", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startTimeEpochMillis",
            TableInfo.Column("startTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endTimeEpochMillis", TableInfo.Column("endTimeEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("sourceTravelIds", TableInfo.Column("sourceTravelIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("sourceStopIds", TableInfo.Column("sourceStopIds", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("sourceRawEventIds", TableInfo.Column("sourceRawEventIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("legCount", TableInfo.Column("legCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("intermediateStopCount",
            TableInfo.Column("intermediateStopCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startLocationKey", TableInfo.Column("startLocationKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startLocationState", TableInfo.Column("startLocationState",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startLocationName", TableInfo.Column("startLocationName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("finalLocationKey", TableInfo.Column("finalLocationKey", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("finalLocationState", TableInfo.Column("finalLocationState",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("finalLocationName", TableInfo.Column("finalLocationName", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("intermediateLocationEvidence",
            TableInfo.Column("intermediateLocationEvidence", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("workLocationPoints", TableInfo.Column("workLocationPoints",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("workTimePoints", TableInfo.Column("workTimePoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("personalPoints", TableInfo.Column("personalPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("assessment", TableInfo.Column("assessment", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("assessmentRuleId", TableInfo.Column("assessmentRuleId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("assessmentReason", TableInfo.Column("assessmentReason", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("timingContext", TableInfo.Column("timingContext", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("outOfHoursEvidenceLabel",
            TableInfo.Column("outOfHoursEvidenceLabel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("gateEvidence", TableInfo.Column("gateEvidence", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("gateEvidenceQuality",
            TableInfo.Column("gateEvidenceQuality", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("independentWorkAnchor",
            TableInfo.Column("independentWorkAnchor", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityRunId", TableInfo.Column("activityRunId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityDerivedAtEpochMillis",
            TableInfo.Column("activityDerivedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityPublishedAtEpochMillis",
            TableInfo.Column("activityPublishedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityScopeKind", TableInfo.Column("activityScopeKind", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityScopeStartEpochMillis",
            TableInfo.Column("activityScopeStartEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activityScopeEndExclusiveEpochMillis",
            TableInfo.Column("activityScopeEndExclusiveEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("rulesetId", TableInfo.Column("rulesetId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("rulesetVersion", TableInfo.Column("rulesetVersion", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("configSnapshotHash", TableInfo.Column("configSnapshotHash",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("inputFingerprint", TableInfo.Column("inputFingerprint", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("matchingSnapshotFingerprint",
            TableInfo.Column("matchingSnapshotFingerprint", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("activePackageSnapshot",
            TableInfo.Column("activePackageSnapshot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("personalDatasetSnapshot",
            TableInfo.Column("personalDatasetSnapshot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("locationPackageIds", TableInfo.Column("locationPackageIds",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("locationPackageHashes",
            TableInfo.Column("locationPackageHashes", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("matchedLocationTypes", TableInfo.Column("matchedLocationTypes",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("matchedEvidenceClasses",
            TableInfo.Column("matchedEvidenceClasses", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("revisionOfSnapshotId",
            TableInfo.Column("revisionOfSnapshotId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The default is given as the string "0", matching DEFAULT 0 in the CREATE statement, so
        // the default forms part of the expected shape.
        _columnsCopiedJourneys.put("endpointDetailsFrozen",
            TableInfo.Column("endpointDetailsFrozen", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        // First column of the startFrozen_ group. This group and the endFrozen_, startAnnotation_
        // and endAnnotation_ groups after it repeat one layout in which latitude and longitude are
        // REAL, gateRadiusMeters is INTEGER and the other ten are TEXT, all nullable.
        _columnsCopiedJourneys.put("startFrozen_name", TableInfo.Column("startFrozen_name", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_postcode", TableInfo.Column("startFrozen_postcode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_latitude", TableInfo.Column("startFrozen_latitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_longitude", TableInfo.Column("startFrozen_longitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_locationType",
            TableInfo.Column("startFrozen_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_role", TableInfo.Column("startFrozen_role", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_gateRadiusMeters",
            TableInfo.Column("startFrozen_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_externalId",
            TableInfo.Column("startFrozen_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_stableKey",
            TableInfo.Column("startFrozen_stableKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_ownership",
            TableInfo.Column("startFrozen_ownership", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_sourceVersion",
            TableInfo.Column("startFrozen_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_sourceHash",
            TableInfo.Column("startFrozen_sourceHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startFrozen_sourceFlag",
            TableInfo.Column("startFrozen_sourceFlag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_name", TableInfo.Column("endFrozen_name", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_postcode", TableInfo.Column("endFrozen_postcode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_latitude", TableInfo.Column("endFrozen_latitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_longitude", TableInfo.Column("endFrozen_longitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_locationType",
            TableInfo.Column("endFrozen_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_role", TableInfo.Column("endFrozen_role", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_gateRadiusMeters",
            TableInfo.Column("endFrozen_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_externalId",
            TableInfo.Column("endFrozen_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_stableKey", TableInfo.Column("endFrozen_stableKey",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_ownership", TableInfo.Column("endFrozen_ownership",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_sourceVersion",
            TableInfo.Column("endFrozen_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_sourceHash", TableInfo.Column("endFrozen_sourceHash",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endFrozen_sourceFlag", TableInfo.Column("endFrozen_sourceFlag",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Start of the startAnnotation_ group, identical in layout to the frozen groups above.
        _columnsCopiedJourneys.put("startAnnotation_name", TableInfo.Column("startAnnotation_name",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_postcode",
            TableInfo.Column("startAnnotation_postcode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_latitude",
            TableInfo.Column("startAnnotation_latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_longitude",
            TableInfo.Column("startAnnotation_longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_locationType",
            TableInfo.Column("startAnnotation_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_role",
            TableInfo.Column("startAnnotation_role", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_gateRadiusMeters",
            TableInfo.Column("startAnnotation_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_externalId",
            TableInfo.Column("startAnnotation_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_stableKey",
            TableInfo.Column("startAnnotation_stableKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_ownership",
            TableInfo.Column("startAnnotation_ownership", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_sourceVersion",
            TableInfo.Column("startAnnotation_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_sourceHash",
            TableInfo.Column("startAnnotation_sourceHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("startAnnotation_sourceFlag",
            TableInfo.Column("startAnnotation_sourceFlag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_name", TableInfo.Column("endAnnotation_name",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_postcode",
            TableInfo.Column("endAnnotation_postcode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_latitude",
            TableInfo.Column("endAnnotation_latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_longitude",
            TableInfo.Column("endAnnotation_longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_locationType",
            TableInfo.Column("endAnnotation_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_role", TableInfo.Column("endAnnotation_role",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_gateRadiusMeters",
            TableInfo.Column("endAnnotation_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_externalId",
            TableInfo.Column("endAnnotation_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_stableKey",
            TableInfo.Column("endAnnotation_stableKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_ownership",
            TableInfo.Column("endAnnotation_ownership", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_sourceVersion",
            TableInfo.Column("endAnnotation_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_sourceHash",
            TableInfo.Column("endAnnotation_sourceHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneys.put("endAnnotation_sourceFlag",
            TableInfo.Column("endAnnotation_sourceFlag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Only the report reference is a foreign key; revisionOfSnapshotId is not checked against
        // copiedJourneyId, and the checked links between snapshots are the rows of
        // snapshot_revision_links.
        val _foreignKeysCopiedJourneys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCopiedJourneys.add(TableInfo.ForeignKey("mileage_reports", "CASCADE", "CASCADE",
            listOf("mileageReportId"), listOf("mileageReportId")))
        val _indicesCopiedJourneys: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCopiedJourneys.add(TableInfo.Index("index_copied_journeys_mileageReportId", false,
            listOf("mileageReportId"), listOf("ASC")))
        _indicesCopiedJourneys.add(TableInfo.Index("index_copied_journeys_sourceSmartJourneyId",
            false, listOf("sourceSmartJourneyId"), listOf("ASC")))
        // Column order in this list must match the CREATE statement, since the comparison includes
        // the index's column list.
        _indicesCopiedJourneys.add(TableInfo.Index(
            "index_copied_journeys_mileageReportId_sourceSmartJourneyId_sourceFingerprint", true,
            listOf("mileageReportId", "sourceSmartJourneyId", "sourceFingerprint"), listOf("ASC",
            "ASC", "ASC")))
        val _infoCopiedJourneys: TableInfo = TableInfo("copied_journeys", _columnsCopiedJourneys,
            _foreignKeysCopiedJourneys, _indicesCopiedJourneys)
        // Fails if any one of the many endpoint-group columns is missing or typed differently in
        // the file.
        val _existingCopiedJourneys: TableInfo = read(connection, "copied_journeys")
        if (!_infoCopiedJourneys.equals(_existingCopiedJourneys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |copied_journeys(uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyEntity).
              | Expected:
              |""".trimMargin() + _infoCopiedJourneys + """

              | Found:
              |""".trimMargin() + _existingCopiedJourneys)
        }
        // Expected shape of copied_journey_members, whose key spans two columns.
        val _columnsCopiedJourneyMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCopiedJourneyMembers.put("copiedJourneyId",
            TableInfo.Column("copiedJourneyId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Position 2 makes derivedEntryId the second key column; positions 1 and 2 together
        // describe the composite key (copiedJourneyId, derivedEntryId).
        _columnsCopiedJourneyMembers.put("derivedEntryId",
            TableInfo.Column("derivedEntryId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("entryType", TableInfo.Column("entryType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("sequenceIndex",
            TableInfo.Column("sequenceIndex", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startEventId", TableInfo.Column("startEventId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endEventId", TableInfo.Column("endEventId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("sourceEventIds", TableInfo.Column("sourceEventIds", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startTimeEpochMillis",
            TableInfo.Column("startTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Nullable here while startTimeEpochMillis is NOT NULL, so a member row may have a start
        // time and no end time.
        _columnsCopiedJourneyMembers.put("endTimeEpochMillis",
            TableInfo.Column("endTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("diagnosticNote", TableInfo.Column("diagnosticNote", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsLatitude",
            TableInfo.Column("startGpsLatitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsLongitude",
            TableInfo.Column("startGpsLongitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsAccuracyMeters",
            TableInfo.Column("startGpsAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsFixTimeEpochMillis",
            TableInfo.Column("startGpsFixTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsCapturedTimeEpochMillis",
            TableInfo.Column("startGpsCapturedTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startGpsQuality", TableInfo.Column("startGpsQuality",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startPrimaryLocationKey",
            TableInfo.Column("startPrimaryLocationKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("startLocationProvenance",
            TableInfo.Column("startLocationProvenance", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsLatitude", TableInfo.Column("endGpsLatitude", "REAL",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsLongitude", TableInfo.Column("endGpsLongitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsAccuracyMeters",
            TableInfo.Column("endGpsAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsFixTimeEpochMillis",
            TableInfo.Column("endGpsFixTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsCapturedTimeEpochMillis",
            TableInfo.Column("endGpsCapturedTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endGpsQuality", TableInfo.Column("endGpsQuality", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endPrimaryLocationKey",
            TableInfo.Column("endPrimaryLocationKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("endLocationProvenance",
            TableInfo.Column("endLocationProvenance", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCopiedJourneyMembers.put("derivationVersion",
            TableInfo.Column("derivationVersion", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // CASCADE on delete: removing a copied journey removes its members.
        val _foreignKeysCopiedJourneyMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCopiedJourneyMembers.add(TableInfo.ForeignKey("copied_journeys", "CASCADE",
            "CASCADE", listOf("copiedJourneyId"), listOf("copiedJourneyId")))
        val _indicesCopiedJourneyMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        // The separate copiedJourneyId index is expected even though the same column leads the
        // primary key.
        _indicesCopiedJourneyMembers.add(TableInfo.Index(
            "index_copied_journey_members_copiedJourneyId", false, listOf("copiedJourneyId"),
            listOf("ASC")))
        val _infoCopiedJourneyMembers: TableInfo = TableInfo("copied_journey_members",
            _columnsCopiedJourneyMembers, _foreignKeysCopiedJourneyMembers,
            _indicesCopiedJourneyMembers)
        // Checked only after copied_journeys itself has matched.
        val _existingCopiedJourneyMembers: TableInfo = read(connection, "copied_journey_members")
        if (!_infoCopiedJourneyMembers.equals(_existingCopiedJourneyMembers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |copied_journey_members(uk.co.drameren.towertrailmc.data.mileage.CopiedJourneyMemberEntity).
              | Expected:
              |""".trimMargin() + _infoCopiedJourneyMembers + """

              | Found:
              |""".trimMargin() + _existingCopiedJourneyMembers)
        }
        // Expected shape of manual_journeys, whose key is a single TEXT column.
        val _columnsManualJourneys: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsManualJourneys.put("manualJourneyId", TableInfo.Column("manualJourneyId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("mileageReportId", TableInfo.Column("mileageReportId", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both times are nullable in manual_journeys, unlike copied_journeys where both are NOT
        // NULL.
        _columnsManualJourneys.put("startTimeEpochMillis",
            TableInfo.Column("startTimeEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endTimeEpochMillis", TableInfo.Column("endTimeEpochMillis",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startLocationText", TableInfo.Column("startLocationText", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endLocationText", TableInfo.Column("endLocationText", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("purpose", TableInfo.Column("purpose", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("reviewState", TableInfo.Column("reviewState", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("ignoreReason", TableInfo.Column("ignoreReason", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // First column of the startDetails_ group; it and endDetails_ repeat the thirteen-column
        // layout used for the copied_journeys endpoints.
        _columnsManualJourneys.put("startDetails_name", TableInfo.Column("startDetails_name", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_postcode",
            TableInfo.Column("startDetails_postcode", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_latitude",
            TableInfo.Column("startDetails_latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_longitude",
            TableInfo.Column("startDetails_longitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_locationType",
            TableInfo.Column("startDetails_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_role", TableInfo.Column("startDetails_role", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_gateRadiusMeters",
            TableInfo.Column("startDetails_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_externalId",
            TableInfo.Column("startDetails_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_stableKey",
            TableInfo.Column("startDetails_stableKey", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_ownership",
            TableInfo.Column("startDetails_ownership", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_sourceVersion",
            TableInfo.Column("startDetails_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_sourceHash",
            TableInfo.Column("startDetails_sourceHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("startDetails_sourceFlag",
            TableInfo.Column("startDetails_sourceFlag", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_name", TableInfo.Column("endDetails_name", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_postcode", TableInfo.Column("endDetails_postcode",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_latitude", TableInfo.Column("endDetails_latitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_longitude", TableInfo.Column("endDetails_longitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_locationType",
            TableInfo.Column("endDetails_locationType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_role", TableInfo.Column("endDetails_role", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_gateRadiusMeters",
            TableInfo.Column("endDetails_gateRadiusMeters", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_externalId",
            TableInfo.Column("endDetails_externalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_stableKey", TableInfo.Column("endDetails_stableKey",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_ownership", TableInfo.Column("endDetails_ownership",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_sourceVersion",
            TableInfo.Column("endDetails_sourceVersion", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_sourceHash", TableInfo.Column("endDetails_sourceHash",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsManualJourneys.put("endDetails_sourceFlag", TableInfo.Column("endDetails_sourceFlag",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysManualJourneys: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE on delete, like the other tables that hang off mileage_reports.
        _foreignKeysManualJourneys.add(TableInfo.ForeignKey("mileage_reports", "CASCADE", "CASCADE",
            listOf("mileageReportId"), listOf("mileageReportId")))
        val _indicesManualJourneys: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesManualJourneys.add(TableInfo.Index("index_manual_journeys_mileageReportId", false,
            listOf("mileageReportId"), listOf("ASC")))
        val _infoManualJourneys: TableInfo = TableInfo("manual_journeys", _columnsManualJourneys,
            _foreignKeysManualJourneys, _indicesManualJourneys)
        // Compared after the copied-journey tables; a mismatch here stops checks of the review
        // tables that follow.
        val _existingManualJourneys: TableInfo = read(connection, "manual_journeys")
        if (!_infoManualJourneys.equals(_existingManualJourneys)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |manual_journeys(uk.co.drameren.towertrailmc.data.mileage.ManualJourneyEntity).
              | Expected:
              |""".trimMargin() + _infoManualJourneys + """

              | Found:
              |""".trimMargin() + _existingManualJourneys)
        }
        // Expected shape of activity_review_checkpoints, one row per check of a report.
        val _columnsActivityReviewCheckpoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivityReviewCheckpoints.put("checkpointId", TableInfo.Column("checkpointId",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("mileageReportId",
            TableInfo.Column("mileageReportId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("checkedAtEpochMillis",
            TableInfo.Column("checkedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("windowStartEpochMillis",
            TableInfo.Column("windowStartEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("windowEndEpochMillis",
            TableInfo.Column("windowEndEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("candidateSetFingerprint",
            TableInfo.Column("candidateSetFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("activityGenerationId",
            TableInfo.Column("activityGenerationId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("activityPublishedAtEpochMillis",
            TableInfo.Column("activityPublishedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("rulesetId", TableInfo.Column("rulesetId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("rulesetVersion",
            TableInfo.Column("rulesetVersion", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("configSnapshotHash",
            TableInfo.Column("configSnapshotHash", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("matchingSnapshotFingerprint",
            TableInfo.Column("matchingSnapshotFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("activePackageSnapshot",
            TableInfo.Column("activePackageSnapshot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("personalDatasetSnapshot",
            TableInfo.Column("personalDatasetSnapshot", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("includedCount",
            TableInfo.Column("includedCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("ignoredCount",
            TableInfo.Column("ignoredCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("manualCount",
            TableInfo.Column("manualCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("result", TableInfo.Column("result", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("successful",
            TableInfo.Column("successful", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCheckpoints.put("unresolvedEvidence",
            TableInfo.Column("unresolvedEvidence", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityReviewCheckpoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // CASCADE on delete: a report's checkpoints go with it.
        _foreignKeysActivityReviewCheckpoints.add(TableInfo.ForeignKey("mileage_reports", "CASCADE",
            "CASCADE", listOf("mileageReportId"), listOf("mileageReportId")))
        val _indicesActivityReviewCheckpoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivityReviewCheckpoints.add(TableInfo.Index(
            "index_activity_review_checkpoints_mileageReportId", false, listOf("mileageReportId"),
            listOf("ASC")))
        // Not unique, so several checkpoints may share a check time.
        _indicesActivityReviewCheckpoints.add(TableInfo.Index(
            "index_activity_review_checkpoints_checkedAtEpochMillis", false,
            listOf("checkedAtEpochMillis"), listOf("ASC")))
        val _infoActivityReviewCheckpoints: TableInfo = TableInfo("activity_review_checkpoints",
            _columnsActivityReviewCheckpoints, _foreignKeysActivityReviewCheckpoints,
            _indicesActivityReviewCheckpoints)
        // Reads the live checkpoint table for comparison.
        val _existingActivityReviewCheckpoints: TableInfo = read(connection,
            "activity_review_checkpoints")
        if (!_infoActivityReviewCheckpoints.equals(_existingActivityReviewCheckpoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity_review_checkpoints(uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCheckpointEntity).
              | Expected:
              |""".trimMargin() + _infoActivityReviewCheckpoints + """

              | Found:
              |""".trimMargin() + _existingActivityReviewCheckpoints)
        }
        // Expected shape of activity_review_candidates.
        val _columnsActivityReviewCandidates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActivityReviewCandidates.put("reviewCandidateId",
            TableInfo.Column("reviewCandidateId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("mileageReportId",
            TableInfo.Column("mileageReportId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("candidateIdentity",
            TableInfo.Column("candidateIdentity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("sourceSmartJourneyId",
            TableInfo.Column("sourceSmartJourneyId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("sourceFingerprint",
            TableInfo.Column("sourceFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("decision",
            TableInfo.Column("decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("changeReason",
            TableInfo.Column("changeReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("detectedAtEpochMillis",
            TableInfo.Column("detectedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("decidedAtEpochMillis",
            TableInfo.Column("decidedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("lastSeenCheckpointId",
            TableInfo.Column("lastSeenCheckpointId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // isCurrent and the three other NOT NULL flags and times must be supplied on every insert,
        // since none has a default.
        _columnsActivityReviewCandidates.put("isCurrent", TableInfo.Column("isCurrent", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("activityGenerationId",
            TableInfo.Column("activityGenerationId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("candidateSetFingerprint",
            TableInfo.Column("candidateSetFingerprint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("startTimeEpochMillis",
            TableInfo.Column("startTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("endTimeEpochMillis",
            TableInfo.Column("endTimeEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("startLocationName",
            TableInfo.Column("startLocationName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("finalLocationName",
            TableInfo.Column("finalLocationName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("assessment", TableInfo.Column("assessment", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityReviewCandidates.put("assessmentReason",
            TableInfo.Column("assessmentReason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityReviewCandidates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Only the report is a foreign key; lastSeenCheckpointId is not.
        _foreignKeysActivityReviewCandidates.add(TableInfo.ForeignKey("mileage_reports", "CASCADE",
            "CASCADE", listOf("mileageReportId"), listOf("mileageReportId")))
        val _indicesActivityReviewCandidates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivityReviewCandidates.add(TableInfo.Index(
            "index_activity_review_candidates_mileageReportId", false, listOf("mileageReportId"),
            listOf("ASC")))
        // Composite unique index over report and identity; with the non-unique report index above,
        // the report column is indexed twice, and both indices are expected.
        _indicesActivityReviewCandidates.add(TableInfo.Index(
            "index_activity_review_candidates_mileageReportId_candidateIdentity", true,
            listOf("mileageReportId", "candidateIdentity"), listOf("ASC", "ASC")))
        _indicesActivityReviewCandidates.add(TableInfo.Index(
            "index_activity_review_candidates_isCurrent", false, listOf("isCurrent"), listOf("ASC")))
        val _infoActivityReviewCandidates: TableInfo = TableInfo("activity_review_candidates",
            _columnsActivityReviewCandidates, _foreignKeysActivityReviewCandidates,
            _indicesActivityReviewCandidates)
        // Reads the live candidate table for comparison.
        val _existingActivityReviewCandidates: TableInfo = read(connection,
            "activity_review_candidates")
        if (!_infoActivityReviewCandidates.equals(_existingActivityReviewCandidates)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity_review_candidates(uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateEntity).
              | Expected:
              |""".trimMargin() + _infoActivityReviewCandidates + """

              | Found:
              |""".trimMargin() + _existingActivityReviewCandidates)
        }
        // Expected shape of the candidate-to-journey link table: two key columns and no others.
        val _columnsActivityReviewCandidateOverlaps: MutableMap<String, TableInfo.Column> =
            mutableMapOf()
        _columnsActivityReviewCandidateOverlaps.put("reviewCandidateId",
            TableInfo.Column("reviewCandidateId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Position 2 completes the composite key (reviewCandidateId, historicalCopiedJourneyId).
        _columnsActivityReviewCandidateOverlaps.put("historicalCopiedJourneyId",
            TableInfo.Column("historicalCopiedJourneyId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityReviewCandidateOverlaps: MutableSet<TableInfo.ForeignKey> =
            mutableSetOf()
        // Both references cascade on delete and update, so while foreign keys are on a link row
        // never outlives either end.
        _foreignKeysActivityReviewCandidateOverlaps.add(TableInfo.ForeignKey(
            "activity_review_candidates", "CASCADE", "CASCADE", listOf("reviewCandidateId"),
            listOf("reviewCandidateId")))
        // The child column historicalCopiedJourneyId points at copiedJourneyId, so a name mismatch
        // between the two columns is expected here.
        _foreignKeysActivityReviewCandidateOverlaps.add(TableInfo.ForeignKey("copied_journeys",
            "CASCADE", "CASCADE", listOf("historicalCopiedJourneyId"), listOf("copiedJourneyId")))
        val _indicesActivityReviewCandidateOverlaps: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActivityReviewCandidateOverlaps.add(TableInfo.Index(
            "index_activity_review_candidate_overlaps_reviewCandidateId", false,
            listOf("reviewCandidateId"), listOf("ASC")))
        _indicesActivityReviewCandidateOverlaps.add(TableInfo.Index(
            "index_activity_review_candidate_overlaps_historicalCopiedJourneyId", false,
            listOf("historicalCopiedJourneyId"), listOf("ASC")))
        val _infoActivityReviewCandidateOverlaps: TableInfo = TableInfo("activity_review_candidate_overlaps",
            _columnsActivityReviewCandidateOverlaps, _foreignKeysActivityReviewCandidateOverlaps,
            _indicesActivityReviewCandidateOverlaps)
        val _existingActivityReviewCandidateOverlaps: TableInfo = read(connection,
            "activity_review_candidate_overlaps")
        if (!_infoActivityReviewCandidateOverlaps.equals(_existingActivityReviewCandidateOverlaps)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |activity_review_candidate_overlaps(uk.co.drameren.towertrailmc.data.mileage.ActivityReviewCandidateOverlapEntity).
              | Expected:
              |""".trimMargin() + _infoActivityReviewCandidateOverlaps + """

              | Found:
              |""".trimMargin() + _existingActivityReviewCandidateOverlaps)
        }
        // Expected shape of snapshot_revision_links, both of whose columns point into
        // copied_journeys.
        val _columnsSnapshotRevisionLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSnapshotRevisionLinks.put("revisedSnapshotId",
            TableInfo.Column("revisedSnapshotId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSnapshotRevisionLinks.put("historicalSnapshotId",
            TableInfo.Column("historicalSnapshotId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnapshotRevisionLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Two keys to the same parent table and parent column, told apart only by their child
        // columns.
        _foreignKeysSnapshotRevisionLinks.add(TableInfo.ForeignKey("copied_journeys", "CASCADE",
            "CASCADE", listOf("revisedSnapshotId"), listOf("copiedJourneyId")))
        _foreignKeysSnapshotRevisionLinks.add(TableInfo.ForeignKey("copied_journeys", "CASCADE",
            "CASCADE", listOf("historicalSnapshotId"), listOf("copiedJourneyId")))
        val _indicesSnapshotRevisionLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        // One index per link column, matching the two plain indices in createAllTables.
        _indicesSnapshotRevisionLinks.add(TableInfo.Index(
            "index_snapshot_revision_links_revisedSnapshotId", false, listOf("revisedSnapshotId"),
            listOf("ASC")))
        _indicesSnapshotRevisionLinks.add(TableInfo.Index(
            "index_snapshot_revision_links_historicalSnapshotId", false, listOf("historicalSnapshotId"),
            listOf("ASC")))
        val _infoSnapshotRevisionLinks: TableInfo = TableInfo("snapshot_revision_links",
            _columnsSnapshotRevisionLinks, _foreignKeysSnapshotRevisionLinks,
            _indicesSnapshotRevisionLinks)
        // Last table checked; a mismatch here is reported only when every earlier table matched.
        val _existingSnapshotRevisionLinks: TableInfo = read(connection, "snapshot_revision_links")
        if (!_infoSnapshotRevisionLinks.equals(_existingSnapshotRevisionLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |snapshot_revision_links(uk.co.drameren.towertrailmc.data.mileage.SnapshotRevisionLinkEntity).
              | Expected:
              |""".trimMargin() + _infoSnapshotRevisionLinks + """

              | Found:
              |""".trimMargin() + _existingSnapshotRevisionLinks)
        }
        // Reached only when all eleven tables matched; the null message goes with a valid result.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes are reported to observers; a table left off this list never
   * notifies them, so each new table must be added here too. The shadow-table and view maps are
   * empty because the schema declares no FTS tables and no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    // The tracker receives this database, the two empty maps and the table names, in
    // createAllTables order.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vehicles", "odometer_readings",
        "mileage_reports", "mileage_activity_states", "copied_journeys", "copied_journey_members",
        "manual_journeys", "activity_review_checkpoints", "activity_review_candidates",
        "activity_review_candidate_overlaps", "snapshot_revision_links")
  }

  /**
   * Deletes every row of all eleven tables but keeps the tables, indices and identity row.
   */
  public override fun clearAllTables() {
    // Reports are deleted first, and their deletes cascade to everything beneath them; readings
    // and vehicles come next, by which point no rows that RESTRICT their deletion remain. true
    // tells the base class that the schema uses foreign keys.
    super.performClear(true, "mileage_reports", "odometer_readings", "vehicles",
        "mileage_activity_states", "copied_journeys", "copied_journey_members", "manual_journeys",
        "activity_review_checkpoints", "activity_review_candidates",
        "activity_review_candidate_overlaps", "snapshot_revision_links")
  }

  /**
   * Maps the DAO interface to the converter classes its implementation declares; the base class
   * uses the map to match converter instances supplied when the database is built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // getRequiredConverters is called on the class, not on an instance, so no DAO is created here
    // and the lazy field stays untouched.
    _typeConvertersMap.put(MileageDao::class, MileageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration spec is declared for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns a fresh empty list on each call, consistent with the empty spec set; the
   * autoMigrationSpecs argument is not read.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same DAO instance, built on first use by the lazy field.
   */
  public override fun mileageDao(): MileageDao = _mileageDao.value
}
