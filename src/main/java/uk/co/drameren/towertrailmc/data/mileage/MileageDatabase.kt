/*
 * Defines the Room database that stores mileage records and the migrations that bring older files
 * on the device up to schema version 4. create() opens the named file from the application context
 * and registers three migrations, and Room chains them, so a version 1 file runs 1→2, then 2→3,
 * then 3→4 on first open. Version 2 adds activity state, copied journeys with their members, and
 * manual journeys. Version 3 adds comparison fields and the review checkpoint, candidate, overlap
 * and revision-link tables. Version 4 adds per-endpoint location columns to both journey tables.
 * The hand-written SQL must agree with the entity classes, because Room checks the migrated schema
 * against them.
 */
package uk.co.drameren.towertrailmc.data.mileage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Any change to the entity classes needs a version bump and a matching Migration registered in
 * create(). With exportSchema on, Room writes each version's schema as JSON, which can serve as a
 * reference when writing the next migration.
 */
@Database(
    entities = [
        VehicleEntity::class,
        OdometerReadingEntity::class,
        MileageReportEntity::class,
        MileageActivityStateEntity::class,
        CopiedJourneyEntity::class,
        CopiedJourneyMemberEntity::class,
        ManualJourneyEntity::class,
        ActivityReviewCheckpointEntity::class,
        ActivityReviewCandidateEntity::class,
        ActivityReviewCandidateOverlapEntity::class,
        SnapshotRevisionLinkEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class MileageDatabase : RoomDatabase() {
    /**
     * Room generates the body of this accessor. The DAO it returns shares this database's
     * connection and transactions.
     */
    abstract fun mileageDao(): MileageDao

    companion object {
        /**
         * The file name is the on-disk identity of the data: a different name opens a new empty
         * database instead of the migrated one.
         */
        const val DATABASE_NAME = "towertrail-mileage.db"

        /**
         * The application context keeps the database from holding on to a short-lived Activity. No
         * destructive fallback is set, so opening an older file with a step missing from this
         * chain fails rather than wiping the data.
         */
        fun create(context: Context): MileageDatabase = Room.databaseBuilder(
            context.applicationContext,
            MileageDatabase::class.java,
            DATABASE_NAME,
        )
            .addMigrations(MIGRATION_1_2)
            .addMigrations(MIGRATION_2_3)
            .addMigrations(MIGRATION_3_4)
            .build()

        /**
         * Adds nullable location-detail columns to the copied and manual journey tables. Existing
         * rows read NULL in every new column except endpointDetailsFrozen.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // linkedMapOf keeps insertion order, so the columns are always added in the same
                // fixed order. Each value is the SQLite type given to the column.
                val fields = linkedMapOf(
                    "name" to "TEXT",
                    "postcode" to "TEXT",
                    "latitude" to "REAL",
                    "longitude" to "REAL",
                    "locationType" to "TEXT",
                    "role" to "TEXT",
                    "gateRadiusMeters" to "INTEGER",
                    "externalId" to "TEXT",
                    "stableKey" to "TEXT",
                    "ownership" to "TEXT",
                    "sourceVersion" to "TEXT",
                    "sourceHash" to "TEXT",
                    "sourceFlag" to "TEXT",
                )
                // Each endpoint prefix gets its own full set of location detail columns.
                listOf("copied_journeys" to listOf("startFrozen", "endFrozen", "startAnnotation", "endAnnotation"), "manual_journeys" to listOf("startDetails", "endDetails")).forEach { (table, prefixes) ->
                    prefixes.forEach { prefix ->
                        fields.forEach { (field, type) ->
                            db.execSQL("ALTER TABLE $table ADD COLUMN ${prefix}_$field $type")
                        }
                    }
                }
                // SQLite only allows a NOT NULL column to be added if it has a default, so
                // existing copied journeys get 0 here. Worked count: copied_journeys gains 4
                // prefixes × 13 fields = 52 columns plus this one, 53 in all, while
                // manual_journeys gains 2 × 13 = 26.
                db.execSQL("ALTER TABLE copied_journeys ADD COLUMN endpointDetailsFrozen INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Creates the activity-state, copied-journey, member and manual-journey tables with their
         * indices. Their foreign keys point at mileage_reports, which this migration does not
         * create.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(CREATE_ACTIVITY_STATE)
                // The index names follow Room's index_<table>_<columns> pattern because Room's
                // schema check compares indices by name and columns.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_mileage_activity_states_mileageReportId ON mileage_activity_states(mileageReportId)")
                db.execSQL(CREATE_COPIED_JOURNEYS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_copied_journeys_mileageReportId ON copied_journeys(mileageReportId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_copied_journeys_sourceSmartJourneyId ON copied_journeys(sourceSmartJourneyId)")
                // Allows only one copy of a given source journey with a given fingerprint per
                // report. A changed fingerprint gives a different key, so the same source journey
                // can then be stored as a new row.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_copied_journeys_mileageReportId_sourceSmartJourneyId_sourceFingerprint ON copied_journeys(mileageReportId, sourceSmartJourneyId, sourceFingerprint)")
                db.execSQL(CREATE_COPIED_MEMBERS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_copied_journey_members_copiedJourneyId ON copied_journey_members(copiedJourneyId)")
                db.execSQL(CREATE_MANUAL_JOURNEYS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_manual_journeys_mileageReportId ON manual_journeys(mileageReportId)")
            }
        }

        /**
         * Widens mileage_activity_states and copied_journeys, then creates the review tables. Each
         * table is created before its indices because an index needs its table to exist.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing state rows start as 'NOT_CHECKED' because SQLite fills a NOT NULL
                // column added by ALTER TABLE with its default.
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN comparisonStatus TEXT NOT NULL DEFAULT 'NOT_CHECKED'")
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN comparisonMessage TEXT")
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN comparisonCheckedAtEpochMillis INTEGER")
                // The two flags and the unresolved count default to 0, so rows migrated from
                // version 2 read as having nothing new, nothing revised and no open evidence.
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN hasNewActivity INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN hasRevisedActivity INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN unresolvedEvidenceCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE mileage_activity_states ADD COLUMN latestCheckpointId TEXT")
                // Nullable, so every copied journey that already exists has no
                // revisionOfSnapshotId after the upgrade.
                db.execSQL("ALTER TABLE copied_journeys ADD COLUMN revisionOfSnapshotId TEXT")
                db.execSQL(CREATE_REVIEW_CHECKPOINTS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_checkpoints_mileageReportId ON activity_review_checkpoints(mileageReportId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_checkpoints_checkedAtEpochMillis ON activity_review_checkpoints(checkedAtEpochMillis)")
                db.execSQL(CREATE_REVIEW_CANDIDATES)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_candidates_mileageReportId ON activity_review_candidates(mileageReportId)")
                // At most one candidate per identity per report. A second row with the same pair
                // violates this index.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_activity_review_candidates_mileageReportId_candidateIdentity ON activity_review_candidates(mileageReportId, candidateIdentity)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_candidates_isCurrent ON activity_review_candidates(isCurrent)")
                db.execSQL(CREATE_REVIEW_OVERLAPS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_candidate_overlaps_reviewCandidateId ON activity_review_candidate_overlaps(reviewCandidateId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_activity_review_candidate_overlaps_historicalCopiedJourneyId ON activity_review_candidate_overlaps(historicalCopiedJourneyId)")
                db.execSQL(CREATE_REVISION_LINKS)
                db.execSQL("CREATE INDEX IF NOT EXISTS index_snapshot_revision_links_revisedSnapshotId ON snapshot_revision_links(revisedSnapshotId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_snapshot_revision_links_historicalSnapshotId ON snapshot_revision_links(historicalSnapshotId)")
            }
        }

        /**
         * mileageReportId is both the primary key and a foreign key, so each report has at most
         * one state row. Deleting or renaming the report deletes or updates that row through the
         * cascades.
         */
        private val CREATE_ACTIVITY_STATE = """
            CREATE TABLE IF NOT EXISTS mileage_activity_states (
                mileageReportId TEXT NOT NULL,
                copyStatus TEXT NOT NULL,
                statusMessage TEXT,
                activityRunId TEXT,
                activityPublishedAtEpochMillis INTEGER,
                candidateSetFingerprint TEXT,
                candidateCount INTEGER,
                includedCountAtReview INTEGER,
                ignoredCountAtReview INTEGER,
                manualCountAtReview INTEGER,
                attemptCount INTEGER NOT NULL,
                lastAttemptAtEpochMillis INTEGER,
                reviewedAtEpochMillis INTEGER,
                updatedAtEpochMillis INTEGER NOT NULL,
                PRIMARY KEY(mileageReportId),
                FOREIGN KEY(mileageReportId) REFERENCES mileage_reports(mileageReportId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * Holds one copied journey per row, tied to its report by a cascading foreign key.
         * Multi-valued fields such as sourceTravelIds are stored as single TEXT columns, so their
         * encoding is left to the entity layer.
         */
        private val CREATE_COPIED_JOURNEYS = """
            CREATE TABLE IF NOT EXISTS copied_journeys (
                copiedJourneyId TEXT NOT NULL,
                mileageReportId TEXT NOT NULL,
                sourceSmartJourneyId TEXT NOT NULL,
                sourceFingerprint TEXT NOT NULL,
                copyBatchId TEXT NOT NULL,
                copiedAtEpochMillis INTEGER NOT NULL,
                reviewState TEXT NOT NULL,
                note TEXT,
                ignoreReason TEXT,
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
                activityRunId TEXT NOT NULL,
                activityDerivedAtEpochMillis INTEGER NOT NULL,
                activityPublishedAtEpochMillis INTEGER NOT NULL,
                activityScopeKind TEXT NOT NULL,
                activityScopeStartEpochMillis INTEGER,
                activityScopeEndExclusiveEpochMillis INTEGER,
                rulesetId TEXT NOT NULL,
                rulesetVersion INTEGER NOT NULL,
                configSnapshotHash TEXT NOT NULL,
                inputFingerprint TEXT NOT NULL,
                matchingSnapshotFingerprint TEXT NOT NULL,
                activePackageSnapshot TEXT NOT NULL,
                personalDatasetSnapshot TEXT,
                locationPackageIds TEXT NOT NULL,
                locationPackageHashes TEXT NOT NULL,
                matchedLocationTypes TEXT NOT NULL,
                matchedEvidenceClasses TEXT NOT NULL,
                PRIMARY KEY(copiedJourneyId),
                FOREIGN KEY(mileageReportId) REFERENCES mileage_reports(mileageReportId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * The composite primary key lets a derivedEntryId appear once per copied journey.
         * sequenceIndex is not unique, so any ordering rule is not enforced here. Deleting a
         * copied journey deletes its members.
         */
        private val CREATE_COPIED_MEMBERS = """
            CREATE TABLE IF NOT EXISTS copied_journey_members (
                copiedJourneyId TEXT NOT NULL,
                derivedEntryId TEXT NOT NULL,
                entryType TEXT NOT NULL,
                sequenceIndex INTEGER NOT NULL,
                status TEXT NOT NULL,
                startEventId TEXT,
                endEventId TEXT,
                sourceEventIds TEXT NOT NULL,
                startTimeEpochMillis INTEGER NOT NULL,
                endTimeEpochMillis INTEGER,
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
                PRIMARY KEY(copiedJourneyId, derivedEntryId),
                FOREIGN KEY(copiedJourneyId) REFERENCES copied_journeys(copiedJourneyId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * Most journey fields are nullable, so a manual journey can be saved before its times,
         * locations or purpose are filled in. Only reviewState and the two audit timestamps are
         * required.
         */
        private val CREATE_MANUAL_JOURNEYS = """
            CREATE TABLE IF NOT EXISTS manual_journeys (
                manualJourneyId TEXT NOT NULL,
                mileageReportId TEXT NOT NULL,
                startTimeEpochMillis INTEGER,
                endTimeEpochMillis INTEGER,
                startLocationText TEXT,
                endLocationText TEXT,
                purpose TEXT,
                note TEXT,
                reviewState TEXT NOT NULL,
                ignoreReason TEXT,
                createdAtEpochMillis INTEGER NOT NULL,
                updatedAtEpochMillis INTEGER NOT NULL,
                PRIMARY KEY(manualJourneyId),
                FOREIGN KEY(mileageReportId) REFERENCES mileage_reports(mileageReportId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * windowStartEpochMillis and windowEndEpochMillis are both required on every checkpoint,
         * while the activity and ruleset fields may be NULL. The checkedAtEpochMillis index
         * created in MIGRATION_2_3 supports lookups or ordering by check time.
         */
        private val CREATE_REVIEW_CHECKPOINTS = """
            CREATE TABLE IF NOT EXISTS activity_review_checkpoints (
                checkpointId TEXT NOT NULL,
                mileageReportId TEXT NOT NULL,
                checkedAtEpochMillis INTEGER NOT NULL,
                windowStartEpochMillis INTEGER NOT NULL,
                windowEndEpochMillis INTEGER NOT NULL,
                candidateSetFingerprint TEXT,
                activityGenerationId TEXT,
                activityPublishedAtEpochMillis INTEGER,
                rulesetId TEXT,
                rulesetVersion INTEGER,
                configSnapshotHash TEXT,
                matchingSnapshotFingerprint TEXT,
                activePackageSnapshot TEXT,
                personalDatasetSnapshot TEXT,
                includedCount INTEGER NOT NULL,
                ignoredCount INTEGER NOT NULL,
                manualCount INTEGER NOT NULL,
                result TEXT NOT NULL,
                successful INTEGER NOT NULL,
                unresolvedEvidence INTEGER NOT NULL,
                PRIMARY KEY(checkpointId),
                FOREIGN KEY(mileageReportId) REFERENCES mileage_reports(mileageReportId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * lastSeenCheckpointId is stored as plain text with no foreign key, so deleting a
         * checkpoint leaves candidates untouched. isCurrent is an INTEGER and is indexed
         * separately for filtering.
         */
        private val CREATE_REVIEW_CANDIDATES = """
            CREATE TABLE IF NOT EXISTS activity_review_candidates (
                reviewCandidateId TEXT NOT NULL,
                mileageReportId TEXT NOT NULL,
                candidateIdentity TEXT NOT NULL,
                sourceSmartJourneyId TEXT,
                sourceFingerprint TEXT,
                kind TEXT NOT NULL,
                decision TEXT NOT NULL,
                changeReason TEXT NOT NULL,
                detectedAtEpochMillis INTEGER NOT NULL,
                decidedAtEpochMillis INTEGER,
                lastSeenCheckpointId TEXT NOT NULL,
                isCurrent INTEGER NOT NULL,
                activityGenerationId TEXT,
                candidateSetFingerprint TEXT,
                startTimeEpochMillis INTEGER NOT NULL,
                endTimeEpochMillis INTEGER NOT NULL,
                startLocationName TEXT,
                finalLocationName TEXT,
                assessment TEXT NOT NULL,
                assessmentReason TEXT NOT NULL,
                PRIMARY KEY(reviewCandidateId),
                FOREIGN KEY(mileageReportId) REFERENCES mileage_reports(mileageReportId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * A join table between review candidates and copied journeys. The composite key stops the
         * same pair from being stored twice, and deleting either side removes the pairing.
         */
        private val CREATE_REVIEW_OVERLAPS = """
            CREATE TABLE IF NOT EXISTS activity_review_candidate_overlaps (
                reviewCandidateId TEXT NOT NULL,
                historicalCopiedJourneyId TEXT NOT NULL,
                PRIMARY KEY(reviewCandidateId, historicalCopiedJourneyId),
                FOREIGN KEY(reviewCandidateId) REFERENCES activity_review_candidates(reviewCandidateId)
                    ON UPDATE CASCADE ON DELETE CASCADE,
                FOREIGN KEY(historicalCopiedJourneyId) REFERENCES copied_journeys(copiedJourneyId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()

        /**
         * Both columns reference copied_journeys, so each row links two copied-journey rows. The
         * composite key blocks duplicate pairs, and deleting either journey deletes the link.
         */
        private val CREATE_REVISION_LINKS = """
            CREATE TABLE IF NOT EXISTS snapshot_revision_links (
                revisedSnapshotId TEXT NOT NULL,
                historicalSnapshotId TEXT NOT NULL,
                PRIMARY KEY(revisedSnapshotId, historicalSnapshotId),
                FOREIGN KEY(revisedSnapshotId) REFERENCES copied_journeys(copiedJourneyId)
                    ON UPDATE CASCADE ON DELETE CASCADE,
                FOREIGN KEY(historicalSnapshotId) REFERENCES copied_journeys(copiedJourneyId)
                    ON UPDATE CASCADE ON DELETE CASCADE
            )
        """.trimIndent()
    }
}
