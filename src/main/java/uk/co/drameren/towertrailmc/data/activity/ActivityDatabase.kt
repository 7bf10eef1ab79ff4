/*
 * Defines the Room database holding the listed entities: private datasets and locations, location
 * packages, raw activity transitions with their location evidence, and derivation runs with their
 * travel/stop entries, smart journeys and journey membership. create() opens it under one file
 * name and chains the four hand-written migrations from version 3 to 7. Room applies them in
 * sequence, so a version-4 file runs 4→5, then 5→6, then 6→7. The 3→4 step drops legacy tables
 * only after the conversion-state row and the package registry show that conversion finished. The
 * 4→5 step creates the activity and derivation tables. The later steps add columns with defaults
 * so existing rows stay valid.
 */
package uk.co.drameren.towertrailmc.data.activity

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must equal the highest migration's end version. After migrating, Room compares each
 * table with these entities' schema and fails on open if a migration's SQL produced something
 * different.
 */
@Database(
    entities = [
        PrivateDatasetEntity::class,
        PrivateLocationEntity::class,
        LocationImportAttemptEntity::class,
        LocationPackageRegistryEntity::class,
        RawActivityTransitionEntity::class,
        ActivityLocationEvidenceEntity::class,
        DerivationRunEntity::class,
        TravelStopEntryEntity::class,
        SmartJourneyEntity::class,
        SmartJourneyMembershipEntity::class,
        ActivityProcessingStateEntity::class
    ],
    version = 7,
    exportSchema = true
)
abstract class ActivityDatabase : RoomDatabase() {
    abstract fun locationDao(): ActivityLocationDao
    abstract fun derivationDao(): ActivityDerivationDao

    companion object {
        /**
         * The file is created under the app's database directory. Changing this name opens a new
         * empty database rather than migrating the old file.
         */
        const val DATABASE_NAME = "towertrail-activity.db"
        /**
         * Terminal conversion state that also makes requireReadyConvertedPackage demand a READY
         * package.
         */
        private const val STATE_COMPLETE = "COMPLETE"

        /**
         * Building from the application context keeps the database from holding on to an Activity.
         * No migration from below version 3 is registered and no destructive fallback is set, so
         * Room throws on opening an older file instead of wiping it.
         */
        fun create(context: Context): ActivityDatabase = Room.databaseBuilder(
            context.applicationContext,
            ActivityDatabase::class.java,
            DATABASE_NAME
        )
            .addMigrations(
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7
            )
            .build()

        /**
         * Every precondition is checked before the first schema change. A failed check throws
         * IllegalStateException, which aborts the upgrade while the legacy tables are still in
         * place.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Reads the single conversion-state row (singletonId = 1). moveToFirst returns
                // false when that row is missing, so the check throws before anything is changed.
                val states = db.query(
                    "SELECT coreState, fuelState FROM location_registry_migration WHERE singletonId = 1"
                ).use { cursor ->
                    check(cursor.moveToFirst()) {
                        "Package conversion state is missing; legacy data was preserved."
                    }
                    // The pair is (core state, fuel state). A NULL column yields null, which is
                    // not in TERMINAL_CONVERSION_STATES, so the checks below fail for it as well.
                    cursor.getString(0) to cursor.getString(1)
                }

                // Each side must be COMPLETE or NOT_PRESENT. For example, core COMPLETE with fuel
                // in any other state passes this check and then throws at the next one.
                check(states.first in TERMINAL_CONVERSION_STATES) {
                    "Core package conversion is incomplete; legacy data was preserved."
                }
                check(states.second in TERMINAL_CONVERSION_STATES) {
                    "Fuelsave package conversion is incomplete; legacy data was preserved."
                }
                // These calls must run before the rebuild below, because the rebuilt registry no
                // longer has the legacySourceKind column they query. A NOT_PRESENT state skips the
                // READY-row check.
                requireReadyConvertedPackage(db, states.first, "CORE")
                requireReadyConvertedPackage(db, states.second, "FUELSAVE")

                // The registry is rebuilt by the create, copy, drop, rename sequence so that
                // legacySourceKind is left out, since older SQLite versions cannot drop a column
                // in place. Column types and NOT NULL flags here must match the registry entity,
                // or Room's schema check fails after migration.
                db.execSQL(
                    """
                    CREATE TABLE location_package_registry_v4 (
                        packageId TEXT NOT NULL,
                        packageVersion TEXT NOT NULL,
                        schemaVersion INTEGER NOT NULL,
                        displayName TEXT NOT NULL,
                        publisherId TEXT NOT NULL,
                        publisherName TEXT NOT NULL,
                        sourceSha256 TEXT NOT NULL,
                        rowsSha256 TEXT NOT NULL,
                        rowCount INTEGER NOT NULL,
                        workCount INTEGER NOT NULL,
                        personalCount INTEGER NOT NULL,
                        zeroEvidenceCount INTEGER NOT NULL,
                        warningCount INTEGER NOT NULL,
                        installedAtEpochMillis INTEGER NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL,
                        isActive INTEGER NOT NULL,
                        storageState TEXT NOT NULL,
                        deviceFileName TEXT NOT NULL,
                        PRIMARY KEY(packageId)
                    )
                    """.trimIndent()
                )
                // Copies the 18 kept columns by name. An old row with NULL in any of them violates
                // the new NOT NULL constraints and aborts the migration.
                db.execSQL(
                    """
                    INSERT INTO location_package_registry_v4 (
                        packageId, packageVersion, schemaVersion, displayName,
                        publisherId, publisherName, sourceSha256, rowsSha256,
                        rowCount, workCount, personalCount, zeroEvidenceCount,
                        warningCount, installedAtEpochMillis, updatedAtEpochMillis,
                        isActive, storageState, deviceFileName
                    )
                    SELECT
                        packageId, packageVersion, schemaVersion, displayName,
                        publisherId, publisherName, sourceSha256, rowsSha256,
                        rowCount, workCount, personalCount, zeroEvidenceCount,
                        warningCount, installedAtEpochMillis, updatedAtEpochMillis,
                        isActive, storageState, deviceFileName
                    FROM location_package_registry
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE location_package_registry")
                db.execSQL("ALTER TABLE location_package_registry_v4 RENAME TO location_package_registry")
                // The indexes belonged to the dropped table and disappeared with it, so they are
                // recreated on the renamed table using Room's index naming.
                db.execSQL("CREATE INDEX index_location_package_registry_isActive ON location_package_registry(isActive)")
                db.execSQL("CREATE INDEX index_location_package_registry_publisherId ON location_package_registry(publisherId)")
                // The legacy fuel tables and the conversion-state table are dropped only here,
                // after every check and the row copy have succeeded.
                db.execSQL("DROP TABLE fuel_sites")
                db.execSQL("DROP TABLE fuel_dataset")
                db.execSQL("DROP TABLE location_registry_migration")
            }
        }

        /**
         * Adds the activity-recording and derivation tables. IF NOT EXISTS on each CREATE lets
         * this step run without failing over a file where a table already exists.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS raw_activity_transitions (
                        eventId TEXT NOT NULL,
                        ingestionIdentity TEXT NOT NULL,
                        callbackBatchId TEXT NOT NULL,
                        activityType INTEGER NOT NULL,
                        transitionType INTEGER NOT NULL,
                        eventElapsedRealtimeNanos INTEGER NOT NULL,
                        eventTimeEpochMillis INTEGER NOT NULL,
                        receivedTimeEpochMillis INTEGER NOT NULL,
                        deliveryDelayMillis INTEGER NOT NULL,
                        createdAtEpochMillis INTEGER NOT NULL,
                        PRIMARY KEY(eventId)
                    )
                    """.trimIndent()
                )
                // The unique index rejects a second transition with the same ingestionIdentity,
                // which makes that column a deduplication key.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_raw_activity_transitions_ingestionIdentity ON raw_activity_transitions(ingestionIdentity)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_raw_activity_transitions_eventTimeEpochMillis ON raw_activity_transitions(eventTimeEpochMillis)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_raw_activity_transitions_callbackBatchId ON raw_activity_transitions(callbackBatchId)")
                // Each evidence row points at its raw transition. ON DELETE RESTRICT blocks
                // deleting a transition that still has evidence, while foreign keys are enforced.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS activity_location_evidence (
                        evidenceId TEXT NOT NULL,
                        eventId TEXT NOT NULL,
                        tagType TEXT NOT NULL,
                        status TEXT NOT NULL,
                        latitude REAL,
                        longitude REAL,
                        accuracyMeters REAL,
                        fixTimeEpochMillis INTEGER,
                        capturedTimeEpochMillis INTEGER,
                        attemptedAtEpochMillis INTEGER NOT NULL,
                        PRIMARY KEY(evidenceId),
                        FOREIGN KEY(eventId) REFERENCES raw_activity_transitions(eventId)
                            ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_location_evidence_eventId ON activity_location_evidence(eventId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_location_evidence_attemptedAtEpochMillis ON activity_location_evidence(attemptedAtEpochMillis)")
                // One row per derivation run. Travel/stop entries and smart journeys reference
                // runId with ON DELETE CASCADE, so deleting a run removes them too.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS derivation_runs (
                        runId TEXT NOT NULL,
                        startedAtEpochMillis INTEGER NOT NULL,
                        completedAtEpochMillis INTEGER,
                        status TEXT NOT NULL,
                        rulesetId TEXT NOT NULL,
                        rulesetVersion INTEGER NOT NULL,
                        configSnapshotHash TEXT NOT NULL,
                        activePackageSnapshot TEXT NOT NULL,
                        personalDatasetSnapshot TEXT,
                        matchingSnapshotFingerprint TEXT NOT NULL,
                        inputFingerprint TEXT NOT NULL,
                        isStale INTEGER NOT NULL,
                        staleReason TEXT,
                        errorMessage TEXT,
                        PRIMARY KEY(runId)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_derivation_runs_startedAtEpochMillis ON derivation_runs(startedAtEpochMillis)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_derivation_runs_status ON derivation_runs(status)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_derivation_runs_isStale ON derivation_runs(isStale)")
                // Entries and journeys are keyed by (runId, id), so the same entry or journey id
                // can recur in different runs.
                db.execSQL(CREATE_TRAVEL_STOP_TABLE)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_travel_stop_entries_runId ON travel_stop_entries(runId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_travel_stop_entries_startTimeEpochMillis ON travel_stop_entries(startTimeEpochMillis)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_travel_stop_entries_entryType ON travel_stop_entries(entryType)")
                db.execSQL(CREATE_SMART_JOURNEY_TABLE)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journeys_runId ON smart_journeys(runId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journeys_activityReportingDate ON smart_journeys(activityReportingDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journeys_startTimeEpochMillis ON smart_journeys(startTimeEpochMillis)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journeys_sourceFingerprint ON smart_journeys(sourceFingerprint)")
                // Links a run's journeys to its entries. Both composite foreign keys match the
                // parents' primary keys. ON DELETE CASCADE removes a membership row when either
                // its journey or its entry is deleted, including through a cascade from a run
                // delete.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS smart_journey_membership (
                        runId TEXT NOT NULL,
                        smartJourneyId TEXT NOT NULL,
                        derivedEntryId TEXT NOT NULL,
                        entryType TEXT NOT NULL,
                        sequenceIndex INTEGER NOT NULL,
                        PRIMARY KEY(runId, smartJourneyId, derivedEntryId),
                        FOREIGN KEY(runId, smartJourneyId) REFERENCES smart_journeys(runId, smartJourneyId)
                            ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(runId, derivedEntryId) REFERENCES travel_stop_entries(runId, derivedEntryId)
                            ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Indexes the foreign-key column pairs. Room expects child foreign-key columns to
                // be indexed, and the index saves a full scan of this table on each parent delete.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journey_membership_runId_smartJourneyId ON smart_journey_membership(runId, smartJourneyId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_smart_journey_membership_runId_derivedEntryId ON smart_journey_membership(runId, derivedEntryId)")
                // Key-value table with stateKey as the primary key, so upsertProcessingState's
                // REPLACE keeps one row per key.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS activity_processing_state (
                        stateKey TEXT NOT NULL,
                        stateValue TEXT NOT NULL,
                        updatedAtEpochMillis INTEGER NOT NULL,
                        PRIMARY KEY(stateKey)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds run scope and publication state, then assigns publication states to runs that
         * already exist.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Mark every completed run superseded, then publish only the newest completed run
                // so that several runs cannot be published at once.
                db.execSQL("ALTER TABLE derivation_runs ADD COLUMN scopeKind TEXT NOT NULL DEFAULT 'FULL_HISTORY'")
                // Existing rows get NULL scope bounds next to the FULL_HISTORY default.
                db.execSQL("ALTER TABLE derivation_runs ADD COLUMN scopeStartEpochMillis INTEGER")
                db.execSQL("ALTER TABLE derivation_runs ADD COLUMN scopeEndExclusiveEpochMillis INTEGER")
                // The UNPUBLISHED default leaves runs that are not COMPLETE unpublished after the
                // two updates below.
                db.execSQL("ALTER TABLE derivation_runs ADD COLUMN publicationState TEXT NOT NULL DEFAULT 'UNPUBLISHED'")
                db.execSQL("ALTER TABLE derivation_runs ADD COLUMN publishedAtEpochMillis INTEGER")
                db.execSQL(
                    """UPDATE derivation_runs
SET publicationState = 'SUPERSEDED'
WHERE status = 'COMPLETE'"""
                )
                // Example: run A completed at 100, run B completed at 200, run C failed. A stays
                // SUPERSEDED, B becomes PUBLISHED with publishedAtEpochMillis 200, and C stays
                // UNPUBLISHED. Equal completion times go to the larger runId. With no complete
                // run, the subquery yields NULL, runId = NULL matches no row, and nothing is
                // published.
                db.execSQL(
                    """UPDATE derivation_runs
SET publicationState = 'PUBLISHED',
    publishedAtEpochMillis = completedAtEpochMillis
WHERE runId = (
    SELECT runId FROM derivation_runs
    WHERE status = 'COMPLETE'
    ORDER BY completedAtEpochMillis DESC, runId DESC
    LIMIT 1
)"""
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_derivation_runs_publicationState ON derivation_runs(publicationState)")
                // Composite index for lookups that filter on scope kind and both bounds together.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS " +
                        "index_derivation_runs_scopeKind_scopeStartEpochMillis_scopeEndExclusiveEpochMillis " +
                        "ON derivation_runs(scopeKind, scopeStartEpochMillis, scopeEndExclusiveEpochMillis)"
                )
            }
        }

        /**
         * Adds revision and modification-time columns to private_dataset.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows default to revision 0 and timestamp 0.
                db.execSQL("ALTER TABLE private_dataset ADD COLUMN localRevision INTEGER NOT NULL DEFAULT 0")
                // SQLite accepts ADD COLUMN with NOT NULL only when a non-null default is given.
                // Because the timestamp defaults to 0, observeStaleness's check
                // modifiedAtEpochMillis > startedAtEpochMillis does not flag old rows against any
                // run started after epoch 0.
                db.execSQL("ALTER TABLE private_dataset ADD COLUMN modifiedAtEpochMillis INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * The only states under which MIGRATION_3_4 proceeds. Any other value stops the upgrade.
         */
        private val TERMINAL_CONVERSION_STATES = setOf(STATE_COMPLETE, "NOT_PRESENT")

        /**
         * Used by MIGRATION_4_5. It must stay identical to the travel-stop entity's schema for the
         * version-5 validation to pass.
         */
        private val CREATE_TRAVEL_STOP_TABLE = """
            CREATE TABLE IF NOT EXISTS travel_stop_entries (
                runId TEXT NOT NULL,
                derivedEntryId TEXT NOT NULL,
                entryType TEXT NOT NULL,
                status TEXT NOT NULL,
                startEventId TEXT,
                endEventId TEXT,
                sourceEventIds TEXT NOT NULL,
                startTimeEpochMillis INTEGER NOT NULL,
                endTimeEpochMillis INTEGER,
                durationMillis INTEGER,
                diagnosticNote TEXT,
                startGpsLatitude REAL,
                startGpsLongitude REAL,
                startGpsAccuracyMeters REAL,
                startGpsFixTimeEpochMillis INTEGER,
                startGpsCapturedTimeEpochMillis INTEGER,
                startGpsQuality TEXT NOT NULL,
                startPrimaryLocationKey TEXT,
                startLocationProvenance TEXT NOT NULL,
                endGpsLatitude REAL,
                endGpsLongitude REAL,
                endGpsAccuracyMeters REAL,
                endGpsFixTimeEpochMillis INTEGER,
                endGpsCapturedTimeEpochMillis INTEGER,
                endGpsQuality TEXT NOT NULL,
                endPrimaryLocationKey TEXT,
                endLocationProvenance TEXT NOT NULL,
                derivationVersion INTEGER NOT NULL,
                derivedAtEpochMillis INTEGER NOT NULL,
                PRIMARY KEY(runId, derivedEntryId),
                FOREIGN KEY(runId) REFERENCES derivation_runs(runId)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * The composite key (runId, smartJourneyId) is what smart_journey_membership's foreign key
         * references, so the pair must stay unique together.
         */
        private val CREATE_SMART_JOURNEY_TABLE = """
            CREATE TABLE IF NOT EXISTS smart_journeys (
                runId TEXT NOT NULL,
                smartJourneyId TEXT NOT NULL,
                sourceFingerprint TEXT NOT NULL,
                activityReportingDate TEXT NOT NULL,
                startTimeEpochMillis INTEGER NOT NULL,
                endTimeEpochMillis INTEGER NOT NULL,
                sourceTravelIds TEXT NOT NULL,
                sourceStopIds TEXT NOT NULL,
                sourceRawEventIds TEXT NOT NULL,
                legCount INTEGER NOT NULL,
                intermediateStopCount INTEGER NOT NULL,
                startLocationKey TEXT,
                startLocationState TEXT NOT NULL,
                startLocationName TEXT,
                finalLocationKey TEXT,
                finalLocationState TEXT NOT NULL,
                finalLocationName TEXT,
                intermediateLocationEvidence TEXT NOT NULL,
                workLocationPoints INTEGER NOT NULL,
                workTimePoints INTEGER NOT NULL,
                personalPoints INTEGER NOT NULL,
                assessment TEXT NOT NULL,
                assessmentRuleId TEXT NOT NULL,
                assessmentReason TEXT NOT NULL,
                timingContext TEXT NOT NULL,
                outOfHoursEvidenceLabel TEXT,
                gateEvidence TEXT,
                gateEvidenceQuality TEXT,
                independentWorkAnchor INTEGER NOT NULL,
                rulesetId TEXT NOT NULL,
                rulesetVersion INTEGER NOT NULL,
                configSnapshotHash TEXT NOT NULL,
                locationPackageIds TEXT NOT NULL,
                locationPackageHashes TEXT NOT NULL,
                matchedLocationTypes TEXT NOT NULL,
                matchedEvidenceClasses TEXT NOT NULL,
                derivedAtEpochMillis INTEGER NOT NULL,
                PRIMARY KEY(runId, smartJourneyId),
                FOREIGN KEY(runId) REFERENCES derivation_runs(runId)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent()

        // A completed conversion must have left at least one READY package of its source kind.
        private fun requireReadyConvertedPackage(
            db: SupportSQLiteDatabase,
            state: String,
            sourceKind: String
        ) {
            // Only COMPLETE requires proof. NOT_PRESENT returns without querying.
            if (state != STATE_COMPLETE) return
            // The source kind is passed as a bound parameter. The callers pass 'CORE' or
            // 'FUELSAVE'.
            val readyCount = db.query(
                """
                SELECT COUNT(*) FROM location_package_registry
                WHERE legacySourceKind = ? AND storageState = 'READY'
                """.trimIndent(),
                arrayOf(sourceKind)
            ).use { cursor ->
                check(cursor.moveToFirst())
                // COUNT(*) always returns exactly one row, so moveToFirst succeeds even when no
                // package matches. In that case the count is 0 and the check below throws.
                cursor.getInt(0)
            }
            // Example: core state COMPLETE, but no CORE package has storageState READY. The count
            // is 0, so the migration throws and the legacy tables are kept.
            check(readyCount > 0) {
                "$sourceKind package conversion is not safely registered; legacy data was preserved."
            }
        }
    }
}
