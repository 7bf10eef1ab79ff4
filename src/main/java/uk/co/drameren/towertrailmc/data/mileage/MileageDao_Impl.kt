/*
 * Reads and writes the mileage tables (vehicles, odometer readings, reports, copied and manual
 * journeys, activity states, review candidates, overlaps, checkpoints and revision links) through
 * one RoomDatabase. Each DAO method takes one of a few paths: entity adapters for inserts and
 * updates inside a writable transaction, write for a single UPDATE or DELETE, readList or
 * readFirst for one-shot reads, and observe for flows. Every read passes through query, which
 * steps a prepared statement and hands each row to a MileageRow mapper chosen by the caller. The
 * export queries share one binding, bindExportRange, so their SQL fragments must number their
 * parameters alike.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

/**
 * Hand-kept implementation of [MileageDao]. No Room compiler runs on this project, so the SQL here
 * is what executes: it is written against the schema created in [MileageDatabase_Impl], and the
 * `@Query` texts on [MileageDao] only describe intent. Every value reaches SQLite as a bound
 * parameter.
 */
@Suppress("UNCHECKED_CAST", "RemoveRedundantQualifierName")
public class MileageDao_Impl(
  __db: RoomDatabase,
) : MileageDao {
  /**
   * The database every helper runs on: performSuspending takes connections from it for reads and
   * writes, and createFlow uses it to listen for table invalidations.
   */
  private val __db: RoomDatabase = __db

  /**
   * Adapters are built once with the DAO and reused by every call; each insert or update method
   * passes the connection of its own write transaction, so the adapter's statement runs inside
   * that transaction.
   */
  private val __insertAdapterOfVehicleEntity: EntityInsertAdapter<VehicleEntity> =
      VehicleEntityInsertAdapter()

  private val __updateAdapterOfVehicleEntity: EntityDeleteOrUpdateAdapter<VehicleEntity> =
      VehicleEntityUpdateAdapter()

  private val __insertAdapterOfOdometerReadingEntity: EntityInsertAdapter<OdometerReadingEntity> =
      OdometerReadingInsertAdapter()

  private val __updateAdapterOfOdometerReadingEntity:
      EntityDeleteOrUpdateAdapter<OdometerReadingEntity> = OdometerReadingEntityUpdateAdapter()

  private val __insertAdapterOfMileageReportEntity: EntityInsertAdapter<MileageReportEntity> =
      MileageReportInsertAdapter()

  private val __updateAdapterOfMileageReportEntity:
      EntityDeleteOrUpdateAdapter<MileageReportEntity> = MileageReportEntityUpdateAdapter()

  private val __insertAdapterOfCopiedJourneyMemberEntity:
      EntityInsertAdapter<CopiedJourneyMemberEntity> = CopiedJourneyMemberInsertAdapter()

  private val __updateAdapterOfCopiedJourneyEntity:
      EntityDeleteOrUpdateAdapter<CopiedJourneyEntity> = CopiedJourneyUpdateAdapter()

  private val __insertAdapterOfManualJourneyEntity: EntityInsertAdapter<ManualJourneyEntity> =
      ManualJourneyEntityInsertAdapter()

  private val __updateAdapterOfManualJourneyEntity:
      EntityDeleteOrUpdateAdapter<ManualJourneyEntity> = ManualJourneyUpdateAdapter()

  private val __insertAdapterOfActivityReviewCheckpointEntity:
      EntityInsertAdapter<ActivityReviewCheckpointEntity> = ActivityReviewCheckpointInsertAdapter()

  /**
   * INSERT OR REPLACE: a comparison re-upserts a candidate under its stored id.
   */
  private val __insertAdapterOfActivityReviewCandidateEntity:
      EntityInsertAdapter<ActivityReviewCandidateEntity> = ActivityReviewCandidateInsertAdapter()

  /**
   * Used by updateReviewCandidate, whereas upsertReviewCandidate goes through the insert adapter
   * above.
   */
  private val __updateAdapterOfActivityReviewCandidateEntity:
      EntityDeleteOrUpdateAdapter<ActivityReviewCandidateEntity> =
      ActivityReviewCandidateUpdateAdapter()

  private val __insertAdapterOfActivityReviewCandidateOverlapEntity:
      EntityInsertAdapter<ActivityReviewCandidateOverlapEntity> =
      ActivityReviewCandidateOverlapInsertAdapter()

  /**
   * Backs insertSnapshotRevisionLinks, which returns one row id per link in input order.
   */
  private val __insertAdapterOfSnapshotRevisionLinkEntity:
      EntityInsertAdapter<SnapshotRevisionLinkEntity> = SnapshotRevisionLinkEntityInsertAdapter()

  /**
   * Used only by upsertActivityState; no update adapter exists for activity states, so any
   * replacing of an existing row has to come from this adapter's conflict clause.
   */
  private val __insertAdapterOfMileageActivityStateEntity:
      EntityInsertAdapter<MileageActivityStateEntity> = MileageActivityStateInsertAdapter()

  /**
   * OR IGNORE: a journey already copied into the report under the same source fingerprint is
   * skipped and reported as row id -1, which the callers check. Columns follow the order of
   * [CopiedJourneyUpdateAdapter]; each endpoint group holds 13 columns.
   */
  private val __insertAdapterOfCopiedJourneyEntity: EntityInsertAdapter<CopiedJourneyEntity> =
      object : EntityInsertAdapter<CopiedJourneyEntity>() {
    // Placeholders are bound by position, so this column list must keep exactly the order in which
    // bind builds its value list: 53 scalar columns ending with endpointDetailsFrozen, then the
    // startFrozen, endFrozen, startAnnotation and endAnnotation groups.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `copied_journeys` (`copiedJourneyId`,`mileageReportId`,`sourceSmartJourneyId`,`sourceFingerprint`,`copyBatchId`,`copiedAtEpochMillis`,`reviewState`,`note`,`ignoreReason`,`startTimeEpochMillis`,`endTimeEpochMillis`,`sourceTravelIds`,`sourceStopIds`,`sourceRawEventIds`,`legCount`,`intermediateStopCount`,`startLocationKey`,`startLocationState`,`startLocationName`,`finalLocationKey`,`finalLocationState`,`finalLocationName`,`intermediateLocationEvidence`,`workLocationPoints`,`workTimePoints`,`personalPoints`,`assessment`,`assessmentRuleId`,`assessmentReason`,`timingContext`,`outOfHoursEvidenceLabel`,`gateEvidence`,`gateEvidenceQuality`,`independentWorkAnchor`,`activityRunId`,`activityDerivedAtEpochMillis`,`activityPublishedAtEpochMillis`,`activityScopeKind`,`activityScopeStartEpochMillis`,`activityScopeEndExclusiveEpochMillis`,`rulesetId`,`rulesetVersion`,`configSnapshotHash`,`inputFingerprint`,`matchingSnapshotFingerprint`,`activePackageSnapshot`,`personalDatasetSnapshot`,`locationPackageIds`,`locationPackageHashes`,`matchedLocationTypes`,`matchedEvidenceClasses`,`revisionOfSnapshotId`,`endpointDetailsFrozen`,`startFrozen_name`,`startFrozen_postcode`,`startFrozen_latitude`,`startFrozen_longitude`,`startFrozen_locationType`,`startFrozen_role`,`startFrozen_gateRadiusMeters`,`startFrozen_externalId`,`startFrozen_stableKey`,`startFrozen_ownership`,`startFrozen_sourceVersion`,`startFrozen_sourceHash`,`startFrozen_sourceFlag`,`endFrozen_name`,`endFrozen_postcode`,`endFrozen_latitude`,`endFrozen_longitude`,`endFrozen_locationType`,`endFrozen_role`,`endFrozen_gateRadiusMeters`,`endFrozen_externalId`,`endFrozen_stableKey`,`endFrozen_ownership`,`endFrozen_sourceVersion`,`endFrozen_sourceHash`,`endFrozen_sourceFlag`,`startAnnotation_name`,`startAnnotation_postcode`,`startAnnotation_latitude`,`startAnnotation_longitude`,`startAnnotation_locationType`,`startAnnotation_role`,`startAnnotation_gateRadiusMeters`,`startAnnotation_externalId`,`startAnnotation_stableKey`,`startAnnotation_ownership`,`startAnnotation_sourceVersion`,`startAnnotation_sourceHash`,`startAnnotation_sourceFlag`,`endAnnotation_name`,`endAnnotation_postcode`,`endAnnotation_latitude`,`endAnnotation_longitude`,`endAnnotation_locationType`,`endAnnotation_role`,`endAnnotation_gateRadiusMeters`,`endAnnotation_externalId`,`endAnnotation_stableKey`,`endAnnotation_ownership`,`endAnnotation_sourceVersion`,`endAnnotation_sourceHash`,`endAnnotation_sourceFlag`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Builds one flat list of values and binds it by position: copiedJourneyId is 1,
    // endpointDetailsFrozen 53, startFrozen 54 to 66, endFrozen 67 to 79, startAnnotation 80 to 92
    // and endAnnotation 93 to 105. A new column must go in the same place here and in createQuery.
    protected override fun bind(statement: SQLiteStatement, entity: CopiedJourneyEntity) {
      val values: List<Any?> = listOf(
          entity.copiedJourneyId, entity.mileageReportId, entity.sourceSmartJourneyId,
          entity.sourceFingerprint, entity.copyBatchId, entity.copiedAtEpochMillis,
          entity.reviewState, entity.note, entity.ignoreReason, entity.startTimeEpochMillis,
          entity.endTimeEpochMillis, entity.sourceTravelIds, entity.sourceStopIds,
          entity.sourceRawEventIds, entity.legCount, entity.intermediateStopCount,
          entity.startLocationKey, entity.startLocationState, entity.startLocationName,
          entity.finalLocationKey, entity.finalLocationState, entity.finalLocationName,
          entity.intermediateLocationEvidence, entity.workLocationPoints, entity.workTimePoints,
          entity.personalPoints, entity.assessment, entity.assessmentRuleId,
          entity.assessmentReason, entity.timingContext, entity.outOfHoursEvidenceLabel,
          entity.gateEvidence, entity.gateEvidenceQuality, entity.independentWorkAnchor,
          entity.activityRunId, entity.activityDerivedAtEpochMillis,
          entity.activityPublishedAtEpochMillis, entity.activityScopeKind,
          entity.activityScopeStartEpochMillis, entity.activityScopeEndExclusiveEpochMillis,
          entity.rulesetId, entity.rulesetVersion, entity.configSnapshotHash,
          entity.inputFingerprint, entity.matchingSnapshotFingerprint,
          entity.activePackageSnapshot, entity.personalDatasetSnapshot,
          entity.locationPackageIds, entity.locationPackageHashes, entity.matchedLocationTypes,
          entity.matchedEvidenceClasses, entity.revisionOfSnapshotId,
          entity.endpointDetailsFrozen,
      ) + endpointValues(entity.startFrozen) + endpointValues(entity.endFrozen) +
          endpointValues(entity.startAnnotation) + endpointValues(entity.endAnnotation)
      // SQLite parameters are 1-based, hence index + 1; bindValue throws on a value type it does
      // not handle, which aborts the insert inside its transaction.
      values.forEachIndexed { index, value -> statement.bindValue(index + 1, value) }
    }
  }

  /**
   * Sorted by registration with vehicleId as tie-break, so two vehicles sharing a registration
   * still come out in a fixed order on every emission.
   */
  public override fun observeVehicles(): Flow<List<VehicleEntity>> =
      observe(arrayOf("vehicles"), "SELECT * FROM vehicles ORDER BY registration, vehicleId") {
    vehicle()
  }

  /**
   * Runs the adapter in a writable transaction; what happens on a duplicate vehicleId is decided
   * by the conflict clause of VehicleEntityInsertAdapter.
   */
  public override suspend fun insertVehicle(vehicle: VehicleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfVehicleEntity.insert(_connection, vehicle)
  }

  /**
   * The changed-row count from handle is dropped, so the caller cannot tell whether any row
   * matched the vehicle.
   */
  public override suspend fun updateVehicle(vehicle: VehicleEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfVehicleEntity.handle(_connection, vehicle)
  }

  /**
   * Null when no vehicle has this id; LIMIT 1 keeps readFirst from building a longer list.
   */
  public override suspend fun vehicleById(vehicleId: String): VehicleEntity? =
      readFirst("SELECT * FROM vehicles WHERE vehicleId = ? LIMIT 1", { bindText(1, vehicleId) }) {
    vehicle()
  }

  /**
   * Looks for a different vehicle already using the registration: excludedVehicleId drops the
   * vehicle being checked from the match, so re-saving a vehicle with its own registration returns
   * null.
   */
  public override suspend fun vehicleByRegistration(registration: String, excludedVehicleId: String):
      VehicleEntity? = readFirst(
      "SELECT * FROM vehicles WHERE registration = ? AND vehicleId <> ? LIMIT 1",
      { bindText(1, registration); bindText(2, excludedVehicleId) },
  ) { vehicle() }

  /**
   * Ordered per vehicle by accountingDate, then recordedAtEpochMillis, then readingId, so readings
   * of one day keep a stable order even with equal timestamps.
   */
  public override fun observeReadings(): Flow<List<OdometerReadingEntity>> = observe(
      arrayOf("odometer_readings"),
      "SELECT * FROM odometer_readings ORDER BY vehicleId, accountingDate, recordedAtEpochMillis, readingId",
  ) { reading() }

  public override suspend fun insertReading(reading: OdometerReadingEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOdometerReadingEntity.insert(_connection, reading)
  }

  public override suspend fun updateReading(reading: OdometerReadingEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfOdometerReadingEntity.handle(_connection, reading)
  }

  public override suspend fun readingById(readingId: String): OdometerReadingEntity? = readFirst(
      "SELECT * FROM odometer_readings WHERE readingId = ? LIMIT 1", { bindText(1, readingId) },
  ) { reading() }

  /**
   * Same ordering as observeReadings but for one vehicle and read once; an unknown vehicleId
   * yields an empty list.
   */
  public override suspend fun readingsForVehicle(vehicleId: String): List<OdometerReadingEntity> =
      readList(
      "SELECT * FROM odometer_readings WHERE vehicleId = ? ORDER BY accountingDate, recordedAtEpochMillis, readingId",
      { bindText(1, vehicleId) },
  ) { reading() }

  /**
   * Only CLOSING readings count: the unique index allows one OPENING and one CLOSING reading per
   * vehicle and date, so the opening reading is no duplicate of a closing one.
   */
  public override suspend fun closingReadingForDate(
    vehicleId: String,
    accountingDate: String,
    excludedReadingId: String,
  ): OdometerReadingEntity? = readFirst(
      "SELECT * FROM odometer_readings WHERE vehicleId = ? AND accountingDate = ? AND readingId <> ? AND readingKind = 'CLOSING' ORDER BY recordedAtEpochMillis DESC, readingId DESC LIMIT 1",
      { bindText(1, vehicleId); bindText(2, accountingDate); bindText(3, excludedReadingId) },
  ) { reading() }

  /**
   * Returns the number of rows removed, so 0 tells the caller the id matched nothing.
   */
  public override suspend fun deleteReading(readingId: String): Int = write(
      "DELETE FROM odometer_readings WHERE readingId = ?") { bindText(1, readingId) }

  /**
   * The report that started at the deleted closing reading starts at that report's previous
   * reading instead.
   */
  public override suspend fun relinkFollowingReport(
    vehicleId: String,
    deletedClosingReadingId: String,
    previousReadingId: String,
    nowEpochMillis: Long,
  ) {
    // Moves every report of this vehicle that started at the deleted reading onto
    // previousReadingId and stamps updatedAtEpochMillis; when no report matches, nothing changes
    // and the row count from write is discarded.
    write("UPDATE mileage_reports SET previousReadingId = ?, updatedAtEpochMillis = ? WHERE vehicleId = ? AND previousReadingId = ?") {
      // Bind order follows the four placeholders left to right: new previousReadingId, timestamp,
      // vehicle filter, then the deleted reading filter.
      bindText(1, previousReadingId)
      bindLong(2, nowEpochMillis)
      bindText(3, vehicleId)
      bindText(4, deletedClosingReadingId)
    }
  }

  /**
   * Earliest OPENING reading for the vehicle by date, time and id; null when the vehicle has none.
   */
  public override suspend fun openingReading(vehicleId: String): OdometerReadingEntity? = readFirst(
      "SELECT * FROM odometer_readings WHERE vehicleId = ? AND readingKind = 'OPENING' ORDER BY accountingDate, recordedAtEpochMillis, readingId LIMIT 1",
      { bindText(1, vehicleId) },
  ) { reading() }

  /**
   * EXISTS always yields exactly one row holding 0 or 1, so the answer comes from that column, not
   * from whether a row came back.
   */
  public override suspend fun hasUnfrozenEndpoints(): Boolean = readFirst(
      "SELECT EXISTS(SELECT 1 FROM copied_journeys WHERE endpointDetailsFrozen = 0)") {
    // Column 0 is the EXISTS value; the elvis fallback below covers only an empty result.
    statement.getLong(0) != 0L
  } ?: false

  /**
   * Ordered by accountingDate, then vehicleId, so reports for the same date group by vehicle.
   */
  public override fun observeReports(): Flow<List<MileageReportEntity>> = observe(
      arrayOf("mileage_reports"), "SELECT * FROM mileage_reports ORDER BY accountingDate, vehicleId",
  ) { report() }

  public override suspend fun insertReport(report: MileageReportEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMileageReportEntity.insert(_connection, report)
  }

  public override suspend fun updateReport(report: MileageReportEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMileageReportEntity.handle(_connection, report)
  }

  /**
   * A hard delete: the report's activity state, copied journeys (with their members, overlaps and
   * revision links), manual journeys, checkpoints and candidates go with it by ON DELETE CASCADE.
   */
  public override suspend fun deleteReport(mileageReportId: String): Int = write(
      "DELETE FROM mileage_reports WHERE mileageReportId = ?") { bindText(1, mileageReportId) }

  public override suspend fun reportById(mileageReportId: String): MileageReportEntity? = readFirst(
      "SELECT * FROM mileage_reports WHERE mileageReportId = ? LIMIT 1",
      { bindText(1, mileageReportId) },
  ) { report() }

  /**
   * No ORDER BY, so rows come back in whatever order SQLite returns them and callers must not rely
   * on it.
   */
  public override suspend fun reports(): List<MileageReportEntity> =
      readList("SELECT * FROM mileage_reports") { report() }

  /**
   * Finds the report whose closing reading is this one; if several shared it, LIMIT 1 with no
   * ORDER BY returns any one of them.
   */
  public override suspend fun reportByClosingReading(closingReadingId: String): MileageReportEntity? =
      readFirst(
      "SELECT * FROM mileage_reports WHERE closingReadingId = ? LIMIT 1",
      { bindText(1, closingReadingId) },
  ) { report() }

  /**
   * EXPORT_REPORT_IDS is subquery text spliced into the SQL; only its three parameters are bound,
   * by bindExportRange, and rows come back sorted by report id.
   */
  public override suspend fun reportsForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<MileageReportEntity> = readList(
      "SELECT * FROM mileage_reports WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY mileageReportId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { report() }

  /**
   * Copied journeys of the exported reports in start-time order, copiedJourneyId breaking ties.
   */
  public override suspend fun copiedJourneysForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<CopiedJourneyEntity> = readList(
      "SELECT * FROM copied_journeys WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY startTimeEpochMillis, copiedJourneyId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { copiedJourney() }

  /**
   * EXPORT_COPIED_IDS is bound by the same bindExportRange, so it must introduce :fromDate,
   * :toDate and :vehicleId in the same first-use order for numbers 1 to 3 to line up.
   */
  public override suspend fun membersForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<CopiedJourneyMemberEntity> = readList(
      "SELECT * FROM copied_journey_members WHERE copiedJourneyId IN ($EXPORT_COPIED_IDS) ORDER BY copiedJourneyId, sequenceIndex",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { member() }

  public override suspend fun copiedJourneyById(copiedJourneyId: String): CopiedJourneyEntity? =
      readFirst(
      "SELECT * FROM copied_journeys WHERE copiedJourneyId = ? LIMIT 1",
      { bindText(1, copiedJourneyId) },
  ) { copiedJourney() }

  /**
   * All states of the exported reports in one list sorted by mileageReportId.
   */
  public override suspend fun activityStatesForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<MileageActivityStateEntity> = readList(
      "SELECT * FROM mileage_activity_states WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY mileageReportId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { activityState() }

  /**
   * Takes the first matching state; with no ORDER BY, a second state row for the same report would
   * make the pick arbitrary.
   */
  public override suspend fun activityStateForReport(mileageReportId: String):
      MileageActivityStateEntity? = readFirst(
      "SELECT * FROM mileage_activity_states WHERE mileageReportId = ? LIMIT 1",
      { bindText(1, mileageReportId) },
  ) { activityState() }

  /**
   * Links have no report column; a link belongs to the report of its revised copy.
   */
  public override suspend fun linksForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<SnapshotRevisionLinkEntity> = readList(
      "SELECT * FROM snapshot_revision_links WHERE revisedSnapshotId IN ($EXPORT_COPIED_IDS) ORDER BY revisedSnapshotId, historicalSnapshotId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { revisionLink() }

  /**
   * Unordered, and emits the whole link table on each change to it.
   */
  public override fun observeSnapshotRevisionLinks(): Flow<List<SnapshotRevisionLinkEntity>> =
      observe(arrayOf("snapshot_revision_links"), "SELECT * FROM snapshot_revision_links") {
    revisionLink()
  }

  /**
   * Journeys of one report in start-time order, the same ordering as copiedJourneys and
   * copiedJourneysForExport.
   */
  public override suspend fun copiedJourneysForReport(mileageReportId: String):
      List<CopiedJourneyEntity> = readList(
      "SELECT * FROM copied_journeys WHERE mileageReportId = ? ORDER BY startTimeEpochMillis, copiedJourneyId",
      { bindText(1, mileageReportId) },
  ) { copiedJourney() }

  /**
   * Members are chosen through a subquery on copied_journeys, so only the report id is bound; they
   * come grouped by journey and in sequenceIndex order within each.
   */
  public override suspend fun copiedJourneyMembersForReport(mileageReportId: String):
      List<CopiedJourneyMemberEntity> = readList(
      "SELECT * FROM copied_journey_members WHERE copiedJourneyId IN (SELECT copiedJourneyId FROM copied_journeys WHERE mileageReportId = ?) ORDER BY copiedJourneyId, sequenceIndex",
      { bindText(1, mileageReportId) },
  ) { member() }

  /**
   * Every copied journey across all reports, read once.
   */
  public override suspend fun copiedJourneys(): List<CopiedJourneyEntity> =
      readList("SELECT * FROM copied_journeys ORDER BY startTimeEpochMillis, copiedJourneyId") {
    copiedJourney()
  }

  /**
   * Watches only copied_journeys, so changes to members or links do not re-run this query.
   */
  public override fun observeCopiedJourneys(): Flow<List<CopiedJourneyEntity>> = observe(
      arrayOf("copied_journeys"),
      "SELECT * FROM copied_journeys ORDER BY startTimeEpochMillis, copiedJourneyId",
  ) { copiedJourney() }

  public override suspend fun copiedJourneyMembers(): List<CopiedJourneyMemberEntity> =
      readList("SELECT * FROM copied_journey_members ORDER BY copiedJourneyId, sequenceIndex") {
    member()
  }

  /**
   * Same order as copiedJourneyMembers: grouped by copiedJourneyId, then sequenceIndex.
   */
  public override fun observeCopiedJourneyMembers(): Flow<List<CopiedJourneyMemberEntity>> =
      observe(
      arrayOf("copied_journey_members"),
      "SELECT * FROM copied_journey_members ORDER BY copiedJourneyId, sequenceIndex",
  ) { member() }

  /**
   * Journeys whose endpoint details have not been frozen yet.
   */
  public override suspend fun journeysAwaitingEndpointFreeze(): List<CopiedJourneyEntity> =
      readList("SELECT * FROM copied_journeys WHERE endpointDetailsFrozen = 0") { copiedJourney() }

  /**
   * OR IGNORE (the adapter): an existing link is kept and reported as -1.
   */
  public override suspend fun insertSnapshotRevisionLinks(values: List<SnapshotRevisionLinkEntity>):
      List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSnapshotRevisionLinkEntity.insertAndReturnIdsList(_connection, values)
  }

  /**
   * Returns one id per journey in input order; the whole list shares one transaction, so an
   * exception on any row rolls back the rows inserted before it as well.
   */
  public override suspend fun insertCopiedJourneys(journeys: List<CopiedJourneyEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCopiedJourneyEntity.insertAndReturnIdsList(_connection, journeys)
  }

  /**
   * All members go in under one transaction; nothing is returned, so the outcome for each member
   * is not visible to the caller.
   */
  public override suspend fun insertCopiedJourneyMembers(members: List<CopiedJourneyMemberEntity>):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCopiedJourneyMemberEntity.insert(_connection, members)
  }

  public override suspend fun updateCopiedJourney(journey: CopiedJourneyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCopiedJourneyEntity.handle(_connection, journey)
  }

  /**
   * Manual journeys of the exported reports in creation order, manualJourneyId breaking ties.
   */
  public override suspend fun manualJourneysForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<ManualJourneyEntity> = readList(
      "SELECT * FROM manual_journeys WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY createdAtEpochMillis, manualJourneyId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { manualJourney() }

  public override fun observeManualJourneys(): Flow<List<ManualJourneyEntity>> = observe(
      arrayOf("manual_journeys"),
      "SELECT * FROM manual_journeys ORDER BY createdAtEpochMillis, manualJourneyId",
  ) { manualJourney() }

  public override suspend fun manualJourneysForReport(mileageReportId: String):
      List<ManualJourneyEntity> = readList(
      "SELECT * FROM manual_journeys WHERE mileageReportId = ? ORDER BY createdAtEpochMillis, manualJourneyId",
      { bindText(1, mileageReportId) },
  ) { manualJourney() }

  public override suspend fun manualJourneyById(manualJourneyId: String): ManualJourneyEntity? =
      readFirst(
      "SELECT * FROM manual_journeys WHERE manualJourneyId = ? LIMIT 1",
      { bindText(1, manualJourneyId) },
  ) { manualJourney() }

  public override suspend fun insertManualJourney(journey: ManualJourneyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfManualJourneyEntity.insert(_connection, journey)
  }

  public override suspend fun updateManualJourney(journey: ManualJourneyEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfManualJourneyEntity.handle(_connection, journey)
  }

  public override suspend fun deleteManualJourney(manualJourneyId: String): Int = write(
      "DELETE FROM manual_journeys WHERE manualJourneyId = ?") { bindText(1, manualJourneyId) }

  /**
   * Unordered; re-emits whenever mileage_activity_states changes.
   */
  public override fun observeActivityStates(): Flow<List<MileageActivityStateEntity>> =
      observe(arrayOf("mileage_activity_states"), "SELECT * FROM mileage_activity_states") {
    activityState()
  }

  /**
   * Only PENDING candidates, with or without isCurrent set, so a pending candidate left out of the
   * latest comparison still appears here.
   */
  public override fun observeReviewCandidates(): Flow<List<ActivityReviewCandidateEntity>> = observe(
      arrayOf("activity_review_candidates"),
      "SELECT * FROM activity_review_candidates WHERE decision = 'PENDING' ORDER BY startTimeEpochMillis, reviewCandidateId",
  ) { reviewCandidate() }

  /**
   * Emits every overlap row whatever the decision on its candidate.
   */
  public override fun observeReviewCandidateOverlaps():
      Flow<List<ActivityReviewCandidateOverlapEntity>> = observe(
      arrayOf("activity_review_candidate_overlaps"),
      "SELECT * FROM activity_review_candidate_overlaps",
  ) { overlap() }

  /**
   * Checkpoints in the order they were checked, checkpointId breaking ties.
   */
  public override fun observeReviewCheckpoints(): Flow<List<ActivityReviewCheckpointEntity>> =
      observe(
      arrayOf("activity_review_checkpoints"),
      "SELECT * FROM activity_review_checkpoints ORDER BY checkedAtEpochMillis, checkpointId",
  ) { checkpoint() }

  public override suspend fun reviewCandidateById(reviewCandidateId: String):
      ActivityReviewCandidateEntity? = readFirst(
      "SELECT * FROM activity_review_candidates WHERE reviewCandidateId = ? LIMIT 1",
      { bindText(1, reviewCandidateId) },
  ) { reviewCandidate() }

  /**
   * All candidates of the report, any decision and current or not, in no set order.
   */
  public override suspend fun reviewCandidatesForReport(mileageReportId: String):
      List<ActivityReviewCandidateEntity> = readList(
      "SELECT * FROM activity_review_candidates WHERE mileageReportId = ?",
      { bindText(1, mileageReportId) },
  ) { reviewCandidate() }

  /**
   * Counts the candidates still waiting for a decision in the latest comparison.
   */
  public override suspend fun pendingCandidateCount(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): Int = readFirst(
      "SELECT COUNT(*) FROM activity_review_candidates WHERE decision = 'PENDING' AND isCurrent = 1 AND mileageReportId IN ($EXPORT_REPORT_IDS)",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { statement.getLong(0).toInt() } ?: 0

  public override suspend fun insertReviewCheckpoint(checkpoint: ActivityReviewCheckpointEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityReviewCheckpointEntity.insert(_connection, checkpoint)
  }

  /**
   * Goes through the update adapter, whereas upsertReviewCandidate uses the insert adapter.
   */
  public override suspend fun updateReviewCandidate(candidate: ActivityReviewCandidateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfActivityReviewCandidateEntity.handle(_connection, candidate)
  }

  /**
   * Clears isCurrent on every candidate of the report; a comparison sets it again on the
   * candidates it detects.
   */
  public override suspend fun markReviewCandidatesNotCurrent(mileageReportId: String): Int = write(
      "UPDATE activity_review_candidates SET isCurrent = 0 WHERE mileageReportId = ?") {
    // The returned count is the number of candidates cleared, 0 when the report has none.
    bindText(1, mileageReportId)
  }

  /**
   * Overlaps recorded for one candidate; empty when it has none.
   */
  public override suspend fun overlapsForCandidate(reviewCandidateId: String):
      List<ActivityReviewCandidateOverlapEntity> = readList(
      "SELECT * FROM activity_review_candidate_overlaps WHERE reviewCandidateId = ?",
      { bindText(1, reviewCandidateId) },
  ) { overlap() }

  /**
   * An overlap is exported when its candidate or its historical copied journey belongs to an
   * exported report.
   */
  public override suspend fun overlapsForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<ActivityReviewCandidateOverlapEntity> = readList(
      "SELECT * FROM activity_review_candidate_overlaps WHERE reviewCandidateId IN (SELECT reviewCandidateId FROM activity_review_candidates WHERE mileageReportId IN ($EXPORT_REPORT_IDS)) OR historicalCopiedJourneyId IN ($EXPORT_COPIED_IDS) ORDER BY reviewCandidateId, historicalCopiedJourneyId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { overlap() }

  /**
   * Candidates of the exported reports in start-time order, whatever their decision or isCurrent,
   * unlike pendingCandidateCount, which counts only current PENDING ones.
   */
  public override suspend fun candidatesForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<ActivityReviewCandidateEntity> = readList(
      "SELECT * FROM activity_review_candidates WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY startTimeEpochMillis, reviewCandidateId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { reviewCandidate() }

  public override suspend fun checkpointsForExport(
    vehicleId: String,
    fromDate: String,
    toDate: String,
  ): List<ActivityReviewCheckpointEntity> = readList(
      "SELECT * FROM activity_review_checkpoints WHERE mileageReportId IN ($EXPORT_REPORT_IDS) ORDER BY checkedAtEpochMillis, checkpointId",
      { bindExportRange(vehicleId, fromDate, toDate) },
  ) { checkpoint() }

  public override suspend fun reviewCheckpointById(checkpointId: String):
      ActivityReviewCheckpointEntity? = readFirst(
      "SELECT * FROM activity_review_checkpoints WHERE checkpointId = ? LIMIT 1",
      { bindText(1, checkpointId) },
  ) { checkpoint() }

  /**
   * OR IGNORE (the adapter): a pair already stored is kept and reported as -1.
   */
  public override suspend fun insertCandidateOverlaps(values: List<ActivityReviewCandidateOverlapEntity>):
      List<Long> = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityReviewCandidateOverlapEntity.insertAndReturnIdsList(_connection, values)
  }

  /**
   * Runs the plain insert adapter; whether this overwrites an existing state for the report is set
   * by the conflict clause of MileageActivityStateInsertAdapter.
   */
  public override suspend fun upsertActivityState(state: MileageActivityStateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMileageActivityStateEntity.insert(_connection, state)
  }

  /**
   * INSERT OR REPLACE (the adapter): a comparison re-upserts a candidate under its stored id.
   */
  public override suspend fun upsertReviewCandidate(candidate: ActivityReviewCandidateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityReviewCandidateEntity.insert(_connection, candidate)
  }

  /**
   * Removes every overlap of one candidate and returns how many rows went; 0 when it had none.
   */
  public override suspend fun deleteCandidateOverlaps(reviewCandidateId: String): Int = write(
      "DELETE FROM activity_review_candidate_overlaps WHERE reviewCandidateId = ?") {
    bindText(1, reviewCandidateId)
  }

  /**
   * One-shot reads are read-only and run without a transaction.
   */
  private suspend fun <T> readList(
    sql: String,
    bind: SQLiteStatement.() -> Unit = {},
    read: MileageRow.() -> T,
  ): List<T> = performSuspending(__db, true, false) { _connection ->
    query(_connection, sql, bind, read)
  }

  /**
   * Runs the full query through readList and keeps only the first element, so callers add LIMIT 1
   * rather than have rows read and then dropped; an empty result gives null.
   */
  private suspend fun <T> readFirst(
    sql: String,
    bind: SQLiteStatement.() -> Unit = {},
    read: MileageRow.() -> T,
  ): T? = readList(sql, bind, read).firstOrNull()

  /**
   * The flow re-runs the query whenever a write invalidates one of the tables and emits the full
   * list each time.
   */
  private fun <T> observe(
    tables: Array<String>,
    sql: String,
    read: MileageRow.() -> T,
  ): Flow<List<T>> = createFlow(__db, false, tables) { _connection ->
    query(_connection, sql, {}, read)
  }

  /**
   * Runs one UPDATE or DELETE in a write transaction and returns the number of rows it changed.
   */
  private suspend fun write(sql: String, bind: SQLiteStatement.() -> Unit): Int =
      performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(sql)
    // The finally block closes the statement even when binding or stepping throws, and the
    // exception then rolls back the enclosing transaction.
    try {
      _stmt.bind()
      // One step runs the UPDATE or DELETE to completion; it produces no rows to read.
      _stmt.step()
      // Reads the change count of the last statement on this connection, so it must come straight
      // after step and before any other statement runs on it.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Shared by readList and observe: binds, steps through every row and maps each with read,
   * returning an empty list when nothing matches.
   */
  private fun <T> query(
    connection: SQLiteConnection,
    sql: String,
    bind: SQLiteStatement.() -> Unit,
    read: MileageRow.() -> T,
  ): List<T> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      _stmt.bind()
      // One MileageRow per statement: its column index cache stays valid for every row because the
      // result columns do not change between rows.
      val _row = MileageRow(_stmt)
      val _result: MutableList<T> = mutableListOf()
      // step returns true while a row is ready and false once the result is exhausted.
      while (_stmt.step()) {
        _result.add(_row.read())
      }
      return _result
    } finally {
      // Closed in finally so that a mapper that throws, for example on a missing column, does not
      // leave the prepared statement open.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty: every column maps directly to a SQLite integer, real or text value, and Booleans are
     * written as 1 or 0 inline, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * EXPORT_REPORT_IDS names :fromDate, :toDate and :vehicleId in that order of first use, so SQLite
 * numbers them 1, 2 and 3, and every later use of a name shares its number.
 */
private fun SQLiteStatement.bindExportRange(vehicleId: String, fromDate: String, toDate: String) {
  // Positions 1 to 3 must follow that first-use order; reordering the names in EXPORT_REPORT_IDS
  // without changing these lines would compare the vehicle id against a date and a date against
  // the vehicle.
  bindText(1, fromDate)
  bindText(2, toDate)
  bindText(3, vehicleId)
}

/**
 * Binds one value by its Kotlin type; Booleans are stored as 1 or 0, Ints widen to Long.
 */
private fun SQLiteStatement.bindValue(index: Int, value: Any?) {
  // Null is tested first so that it binds NULL before any type check; Float and every other
  // unlisted type reach error, which throws IllegalStateException.
  when (value) {
    null -> bindNull(index)
    is String -> bindText(index, value)
    is Long -> bindLong(index, value)
    is Int -> bindLong(index, value.toLong())
    is Double -> bindDouble(index, value)
    is Boolean -> bindLong(index, if (value) 1L else 0L)
    else -> error("Unsupported column value ${value::class}")
  }
}

/**
 * The 13 endpoint columns in schema order: name, postcode, latitude, longitude, locationType,
 * role, gateRadiusMeters, externalId, stableKey, ownership, sourceVersion, sourceHash,
 * sourceFlag. A null endpoint stores NULL in all 13.
 */
private fun endpointValues(details: EndpointDetails?): List<Any?> = if (details == null) {
  // Thirteen NULLs keep the list length fixed, so the placeholders of the endpoint groups that
  // follow stay aligned.
  List(13) { null }
} else {
  // Order must match both the column groups in the insert SQL and the field list in
  // MileageRow.endpoint, or values land in the wrong columns.
  listOf(details.name, details.postcode, details.latitude, details.longitude,
      details.locationType, details.role, details.gateRadiusMeters, details.externalId,
      details.stableKey, details.ownership, details.sourceVersion, details.sourceHash,
      details.sourceFlag)
}

/**
 * The current row of a `SELECT *` statement, read by column name. Names are looked up once per
 * statement, so a table whose columns were added by a migration in another order reads the same.
 */
internal class MileageRow(val statement: SQLiteStatement) {
  private val columnIndices: MutableMap<String, Int> = mutableMapOf()

  /**
   * getColumnIndexOrThrow throws when the result has no column of that name, so a renamed column
   * fails the read instead of returning wrong data.
   */
  private fun column(name: String): Int =
      columnIndices.getOrPut(name) { getColumnIndexOrThrow(statement, name) }

  fun isNull(name: String): Boolean = statement.isNull(column(name))

  /**
   * For columns read as non-null; nullable ones go through textOrNull, which checks isNull first.
   */
  fun text(name: String): String = statement.getText(column(name))

  fun textOrNull(name: String): String? = if (isNull(name)) null else text(name)

  fun long(name: String): Long = statement.getLong(column(name))

  fun longOrNull(name: String): Long? = if (isNull(name)) null else long(name)

  // Integer columns come back as Long and are narrowed with toInt().
  fun int(name: String): Int = long(name).toInt()

  /**
   * A NULL stays null instead of reading as 0.
   */
  fun intOrNull(name: String): Int? = longOrNull(name)?.toInt()

  /**
   * A NULL yields null rather than the 0.0 that SQLite returns for a NULL read as a double.
   */
  fun doubleOrNull(name: String): Double? =
      if (isNull(name)) null else statement.getDouble(column(name))

  /**
   * Narrows the stored double to Float, so a value such as 3.14159265 comes back as about
   * 3.1415927.
   */
  fun floatOrNull(name: String): Float? = doubleOrNull(name)?.toFloat()

  /**
   * Any nonzero integer reads as true, so a stored 2 is true just as 1 is.
   */
  fun boolean(name: String): Boolean = long(name) != 0L

  /**
   * Rebuilds an embedded endpoint from its 13 prefixed columns; null when all 13 are NULL, as
   * Room does for an embedded object.
   */
  fun endpoint(prefix: String): EndpointDetails? {
    // Suffixes in the order endpointValues writes them; here they serve only the all-NULL test.
    val fields = listOf("name", "postcode", "latitude", "longitude", "locationType", "role",
        "gateRadiusMeters", "externalId", "stableKey", "ownership", "sourceVersion", "sourceHash",
        "sourceFlag")
    // All 13 NULL means no endpoint, so an EndpointDetails whose every field is null is written as
    // NULLs and read back as null, not as an object of nulls.
    if (fields.all { isNull("${prefix}_$it") }) return null
    // With at least one non-null column the object is built, and each field whose column is NULL
    // is left null.
    return EndpointDetails(textOrNull("${prefix}_name"), textOrNull("${prefix}_postcode"),
        doubleOrNull("${prefix}_latitude"), doubleOrNull("${prefix}_longitude"),
        textOrNull("${prefix}_locationType"), textOrNull("${prefix}_role"),
        intOrNull("${prefix}_gateRadiusMeters"), textOrNull("${prefix}_externalId"),
        textOrNull("${prefix}_stableKey"), textOrNull("${prefix}_ownership"),
        textOrNull("${prefix}_sourceVersion"), textOrNull("${prefix}_sourceHash"),
        textOrNull("${prefix}_sourceFlag"))
  }

  /**
   * Arguments are positional, so their order must follow the entity constructor; reading by name
   * keeps them independent of the table's column order.
   */
  fun vehicle(): VehicleEntity = VehicleEntity(text("vehicleId"), text("registration"),
      textOrNull("nickname"), textOrNull("make"), textOrNull("model"), textOrNull("fuelType"),
      textOrNull("oilType"), textOrNull("bluetoothName"), long("createdAtEpochMillis"),
      long("updatedAtEpochMillis"), boolean("isActive"))

  /**
   * Only note is read as nullable; every other column goes through a non-null accessor.
   */
  fun reading(): OdometerReadingEntity = OdometerReadingEntity(text("readingId"), text("vehicleId"),
      text("accountingDate"), long("odometerMiles"), text("readingKind"),
      long("recordedAtEpochMillis"), long("updatedAtEpochMillis"), textOrNull("note"))

  /**
   * journeyReviewedAtEpochMillis and note are the nullable fields; both reading ids are read as
   * required text.
   */
  fun report(): MileageReportEntity = MileageReportEntity(text("mileageReportId"), text("vehicleId"),
      text("accountingDate"), text("previousReadingId"), text("closingReadingId"),
      long("createdAtEpochMillis"), long("updatedAtEpochMillis"),
      longOrNull("journeyReviewedAtEpochMillis"), textOrNull("note"))

  /**
   * attemptCount, the two activity flags and unresolvedEvidenceCount are read as non-null, while
   * the counts taken at review may be NULL.
   */
  fun activityState(): MileageActivityStateEntity = MileageActivityStateEntity(
      text("mileageReportId"), text("copyStatus"), textOrNull("statusMessage"),
      textOrNull("activityRunId"), longOrNull("activityPublishedAtEpochMillis"),
      textOrNull("candidateSetFingerprint"), intOrNull("candidateCount"),
      intOrNull("includedCountAtReview"), intOrNull("ignoredCountAtReview"),
      intOrNull("manualCountAtReview"), int("attemptCount"), longOrNull("lastAttemptAtEpochMillis"),
      longOrNull("reviewedAtEpochMillis"), long("updatedAtEpochMillis"), text("comparisonStatus"),
      textOrNull("comparisonMessage"), longOrNull("comparisonCheckedAtEpochMillis"),
      boolean("hasNewActivity"), boolean("hasRevisedActivity"), int("unresolvedEvidenceCount"),
      textOrNull("latestCheckpointId"))

  /**
   * endpointDetailsFrozen comes last here but 53rd in the insert list; each side keeps its own
   * order, the insert by position and this read by column name.
   */
  fun copiedJourney(): CopiedJourneyEntity = CopiedJourneyEntity(text("copiedJourneyId"),
      text("mileageReportId"), text("sourceSmartJourneyId"), text("sourceFingerprint"),
      text("copyBatchId"), long("copiedAtEpochMillis"), text("reviewState"), textOrNull("note"),
      textOrNull("ignoreReason"), long("startTimeEpochMillis"), long("endTimeEpochMillis"),
      text("sourceTravelIds"), text("sourceStopIds"), text("sourceRawEventIds"), int("legCount"),
      int("intermediateStopCount"), textOrNull("startLocationKey"), text("startLocationState"),
      textOrNull("startLocationName"), textOrNull("finalLocationKey"), text("finalLocationState"),
      textOrNull("finalLocationName"), text("intermediateLocationEvidence"),
      int("workLocationPoints"), int("workTimePoints"), int("personalPoints"), text("assessment"),
      text("assessmentRuleId"), text("assessmentReason"), text("timingContext"),
      textOrNull("outOfHoursEvidenceLabel"), textOrNull("gateEvidence"),
      textOrNull("gateEvidenceQuality"), boolean("independentWorkAnchor"), text("activityRunId"),
      long("activityDerivedAtEpochMillis"), long("activityPublishedAtEpochMillis"),
      text("activityScopeKind"), longOrNull("activityScopeStartEpochMillis"),
      longOrNull("activityScopeEndExclusiveEpochMillis"), text("rulesetId"), int("rulesetVersion"),
      text("configSnapshotHash"), text("inputFingerprint"), text("matchingSnapshotFingerprint"),
      text("activePackageSnapshot"), textOrNull("personalDatasetSnapshot"),
      text("locationPackageIds"), text("locationPackageHashes"), text("matchedLocationTypes"),
      text("matchedEvidenceClasses"), textOrNull("revisionOfSnapshotId"), endpoint("startFrozen"),
      endpoint("endFrozen"), endpoint("startAnnotation"), endpoint("endAnnotation"),
      boolean("endpointDetailsFrozen"))

  /**
   * startGpsAccuracyMeters and endGpsAccuracyMeters are read as Float through floatOrNull, while
   * the coordinates stay Double.
   */
  fun member(): CopiedJourneyMemberEntity = CopiedJourneyMemberEntity(text("copiedJourneyId"),
      text("derivedEntryId"), text("entryType"), int("sequenceIndex"), text("status"),
      textOrNull("startEventId"), textOrNull("endEventId"), text("sourceEventIds"),
      long("startTimeEpochMillis"), longOrNull("endTimeEpochMillis"), textOrNull("diagnosticNote"),
      doubleOrNull("startGpsLatitude"), doubleOrNull("startGpsLongitude"),
      floatOrNull("startGpsAccuracyMeters"), longOrNull("startGpsFixTimeEpochMillis"),
      longOrNull("startGpsCapturedTimeEpochMillis"), text("startGpsQuality"),
      textOrNull("startPrimaryLocationKey"), text("startLocationProvenance"),
      doubleOrNull("endGpsLatitude"), doubleOrNull("endGpsLongitude"),
      floatOrNull("endGpsAccuracyMeters"), longOrNull("endGpsFixTimeEpochMillis"),
      longOrNull("endGpsCapturedTimeEpochMillis"), text("endGpsQuality"),
      textOrNull("endPrimaryLocationKey"), text("endLocationProvenance"), int("derivationVersion"))

  /**
   * Endpoints use the startDetails and endDetails prefixes, and both times are nullable here,
   * unlike in copied journeys.
   */
  fun manualJourney(): ManualJourneyEntity = ManualJourneyEntity(text("manualJourneyId"),
      text("mileageReportId"), longOrNull("startTimeEpochMillis"), longOrNull("endTimeEpochMillis"),
      textOrNull("startLocationText"), textOrNull("endLocationText"), textOrNull("purpose"),
      textOrNull("note"), text("reviewState"), textOrNull("ignoreReason"),
      long("createdAtEpochMillis"), long("updatedAtEpochMillis"), endpoint("startDetails"),
      endpoint("endDetails"))

  /**
   * The three counts and the successful and unresolvedEvidence flags are read as non-null; the
   * fingerprint and ruleset fields may be NULL.
   */
  fun checkpoint(): ActivityReviewCheckpointEntity = ActivityReviewCheckpointEntity(
      text("checkpointId"), text("mileageReportId"), long("checkedAtEpochMillis"),
      long("windowStartEpochMillis"), long("windowEndEpochMillis"),
      textOrNull("candidateSetFingerprint"), textOrNull("activityGenerationId"),
      longOrNull("activityPublishedAtEpochMillis"), textOrNull("rulesetId"),
      intOrNull("rulesetVersion"), textOrNull("configSnapshotHash"),
      textOrNull("matchingSnapshotFingerprint"), textOrNull("activePackageSnapshot"),
      textOrNull("personalDatasetSnapshot"), int("includedCount"), int("ignoredCount"),
      int("manualCount"), text("result"), boolean("successful"), boolean("unresolvedEvidence"))

  /**
   * isCurrent is the flag that markReviewCandidatesNotCurrent clears and pendingCandidateCount
   * tests.
   */
  fun reviewCandidate(): ActivityReviewCandidateEntity = ActivityReviewCandidateEntity(
      text("reviewCandidateId"), text("mileageReportId"), text("candidateIdentity"),
      textOrNull("sourceSmartJourneyId"), textOrNull("sourceFingerprint"), text("kind"),
      text("decision"), text("changeReason"), long("detectedAtEpochMillis"),
      longOrNull("decidedAtEpochMillis"), text("lastSeenCheckpointId"), boolean("isCurrent"),
      textOrNull("activityGenerationId"), textOrNull("candidateSetFingerprint"),
      long("startTimeEpochMillis"), long("endTimeEpochMillis"), textOrNull("startLocationName"),
      textOrNull("finalLocationName"), text("assessment"), text("assessmentReason"))

  /**
   * The row is only the pair of ids that the overlap queries filter on.
   */
  fun overlap(): ActivityReviewCandidateOverlapEntity = ActivityReviewCandidateOverlapEntity(
      text("reviewCandidateId"), text("historicalCopiedJourneyId"))

  /**
   * A link is the pair of revised and historical snapshot ids; linksForExport selects on the
   * revised one.
   */
  fun revisionLink(): SnapshotRevisionLinkEntity = SnapshotRevisionLinkEntity(
      text("revisedSnapshotId"), text("historicalSnapshotId"))
}
