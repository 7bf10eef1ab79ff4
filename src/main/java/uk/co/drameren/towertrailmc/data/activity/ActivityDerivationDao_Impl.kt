package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

// Generated implementation of ActivityDerivationDao: insert adapters for each entity,
// the insert and upsert methods, and queries that read rows back into entities.
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDerivationDao_Impl(
    __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfRawActivityTransitionEntity:
      EntityInsertAdapter<RawActivityTransitionEntity>

  private val __insertAdapterOfActivityLocationEvidenceEntity:
      EntityInsertAdapter<ActivityLocationEvidenceEntity>

  private val __insertAdapterOfDerivationRunEntity: EntityInsertAdapter<DerivationRunEntity>

  private val __insertAdapterOfTravelStopEntryEntity: EntityInsertAdapter<TravelStopEntryEntity>

  private val __insertAdapterOfSmartJourneyEntity: EntityInsertAdapter<SmartJourneyEntity>

  private val __insertAdapterOfSmartJourneyMembershipEntity:
      EntityInsertAdapter<SmartJourneyMembershipEntity>

  private val __insertAdapterOfActivityProcessingStateEntity:
      EntityInsertAdapter<ActivityProcessingStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfRawActivityTransitionEntity = object :
        EntityInsertAdapter<RawActivityTransitionEntity>() {
      // OR IGNORE means a row that hits an existing key or unique constraint is skipped without an
      // error. The stored copy is kept and the new one is dropped, so delivering the same
      // transition twice leaves only the first write.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `raw_activity_transitions` (`eventId`,`ingestionIdentity`,`callbackBatchId`,`activityType`,`transitionType`,`eventElapsedRealtimeNanos`,`eventTimeEpochMillis`,`receivedTimeEpochMillis`,`deliveryDelayMillis`,`createdAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: RawActivityTransitionEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindText(2, entity.ingestionIdentity)
        statement.bindText(3, entity.callbackBatchId)
        statement.bindLong(4, entity.activityType.toLong())
        statement.bindLong(5, entity.transitionType.toLong())
        statement.bindLong(6, entity.eventElapsedRealtimeNanos)
        statement.bindLong(7, entity.eventTimeEpochMillis)
        statement.bindLong(8, entity.receivedTimeEpochMillis)
        statement.bindLong(9, entity.deliveryDelayMillis)
        statement.bindLong(10, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfActivityLocationEvidenceEntity = object :
        EntityInsertAdapter<ActivityLocationEvidenceEntity>() {
      // OR REPLACE means a later write for the same key deletes the earlier row and inserts this
      // one. Unlike raw transitions, the last evidence written for a key is the one that remains.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `activity_location_evidence` (`evidenceId`,`eventId`,`tagType`,`status`,`latitude`,`longitude`,`accuracyMeters`,`fixTimeEpochMillis`,`capturedTimeEpochMillis`,`attemptedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(
        statement: SQLiteStatement,
        entity: ActivityLocationEvidenceEntity,
      ) {
        statement.bindText(1, entity.evidenceId)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.tagType)
        statement.bindText(4, entity.status)
        // A null property is bound as SQL NULL rather than skipped, so every one of the ten
        // placeholders is always bound.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(5)
        } else {
          statement.bindDouble(5, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLongitude)
        }
        val _tmpAccuracyMeters: Float? = entity.accuracyMeters
        if (_tmpAccuracyMeters == null) {
          statement.bindNull(7)
        } else {
          // The Float is widened to Double for storage and narrowed back with toFloat() when read,
          // so the value comes back exactly as it was written.
          statement.bindDouble(7, _tmpAccuracyMeters.toDouble())
        }
        val _tmpFixTimeEpochMillis: Long? = entity.fixTimeEpochMillis
        if (_tmpFixTimeEpochMillis == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpFixTimeEpochMillis)
        }
        val _tmpCapturedTimeEpochMillis: Long? = entity.capturedTimeEpochMillis
        if (_tmpCapturedTimeEpochMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpCapturedTimeEpochMillis)
        }
        statement.bindLong(10, entity.attemptedAtEpochMillis)
      }
    }
    this.__insertAdapterOfDerivationRunEntity = object :
        EntityInsertAdapter<DerivationRunEntity>() {
      // Inserting a run whose key already exists is silently ignored, including its status, so
      // this call cannot change the status of a run already stored.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `derivation_runs` (`derivationRunId`,`ruleVersion`,`inputFingerprint`,`windowStartEpochMillis`,`windowEndEpochMillis`,`createdAtEpochMillis`,`status`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DerivationRunEntity) {
        statement.bindText(1, entity.derivationRunId)
        statement.bindLong(2, entity.ruleVersion.toLong())
        statement.bindText(3, entity.inputFingerprint)
        statement.bindLong(4, entity.windowStartEpochMillis)
        statement.bindLong(5, entity.windowEndEpochMillis)
        statement.bindLong(6, entity.createdAtEpochMillis)
        statement.bindText(7, entity.status)
      }
    }
    this.__insertAdapterOfTravelStopEntryEntity = object :
        EntityInsertAdapter<TravelStopEntryEntity>() {
      // Conflicting stops are skipped one by one. When a list is inserted, the rows that do not
      // collide are still written.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `travel_stop_entries` (`stopEntryId`,`derivationRunId`,`ruleVersion`,`stopKind`,`visitId`,`startEventId`,`endEventId`,`startedAtEpochMillis`,`endedAtEpochMillis`,`provenanceHash`,`createdAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TravelStopEntryEntity) {
        statement.bindText(1, entity.stopEntryId)
        statement.bindText(2, entity.derivationRunId)
        statement.bindLong(3, entity.ruleVersion.toLong())
        statement.bindText(4, entity.stopKind)
        val _tmpVisitId: VisitId? = entity.visitId
        if (_tmpVisitId == null) {
          statement.bindNull(5)
        } else {
          // Only the wrapped value is stored. VisitId is unwrapped here by hand, which is why
          // getRequiredConverters has nothing to list.
          statement.bindLong(5, _tmpVisitId.value)
        }
        val _tmpStartEventId: String? = entity.startEventId
        if (_tmpStartEventId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpStartEventId)
        }
        val _tmpEndEventId: String? = entity.endEventId
        if (_tmpEndEventId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpEndEventId)
        }
        statement.bindLong(8, entity.startedAtEpochMillis)
        val _tmpEndedAtEpochMillis: Long? = entity.endedAtEpochMillis
        if (_tmpEndedAtEpochMillis == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndedAtEpochMillis)
        }
        statement.bindText(10, entity.provenanceHash)
        statement.bindLong(11, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfSmartJourneyEntity = object : EntityInsertAdapter<SmartJourneyEntity>() {
      // As with stops, a journey that collides with a stored row is dropped and the stored row is
      // left unchanged.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `smart_journeys` (`smartJourneyId`,`derivationRunId`,`ruleVersion`,`originStopEntryId`,`destinationStopEntryId`,`journeyKindAssertion`,`confidenceLabel`,`provenanceHash`,`createdAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmartJourneyEntity) {
        statement.bindText(1, entity.smartJourneyId)
        statement.bindText(2, entity.derivationRunId)
        statement.bindLong(3, entity.ruleVersion.toLong())
        statement.bindText(4, entity.originStopEntryId)
        statement.bindText(5, entity.destinationStopEntryId)
        statement.bindText(6, entity.journeyKindAssertion)
        statement.bindText(7, entity.confidenceLabel)
        statement.bindText(8, entity.provenanceHash)
        statement.bindLong(9, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfSmartJourneyMembershipEntity = object :
        EntityInsertAdapter<SmartJourneyMembershipEntity>() {
      // Membership rows follow the same first-write-wins rule. Re-inserting a journey's stops
      // cannot reorder an existing sequenceNumber.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `smart_journey_memberships` (`smartJourneyId`,`stopEntryId`,`sequenceNumber`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SmartJourneyMembershipEntity) {
        statement.bindText(1, entity.smartJourneyId)
        statement.bindText(2, entity.stopEntryId)
        statement.bindLong(3, entity.sequenceNumber.toLong())
      }
    }
    this.__insertAdapterOfActivityProcessingStateEntity = object :
        EntityInsertAdapter<ActivityProcessingStateEntity>() {
      // OR REPLACE turns this insert into the upsert named by upsertProcessingState. A row with
      // the same key is replaced in full, so nullable fields passed as null overwrite earlier
      // non-null values.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `activity_processing_state` (`stateId`,`ruleVersion`,`lastMeaningfulStationaryEventTimeEpochMillis`,`lastMeaningfulStationaryEventId`,`lastProcessedEventTimeEpochMillis`,`lastProcessedEventId`,`lastProcessedDerivationRunId`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(
        statement: SQLiteStatement,
        entity: ActivityProcessingStateEntity,
      ) {
        // stateId and ruleVersion are Int properties stored in INTEGER columns, and widening to
        // Long is lossless.
        statement.bindLong(1, entity.stateId.toLong())
        statement.bindLong(2, entity.ruleVersion.toLong())
        val _tmpLastMeaningfulStationaryEventTimeEpochMillis: Long? =
            entity.lastMeaningfulStationaryEventTimeEpochMillis
        if (_tmpLastMeaningfulStationaryEventTimeEpochMillis == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastMeaningfulStationaryEventTimeEpochMillis)
        }
        val _tmpLastMeaningfulStationaryEventId: String? =
            entity.lastMeaningfulStationaryEventId
        if (_tmpLastMeaningfulStationaryEventId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLastMeaningfulStationaryEventId)
        }
        statement.bindLong(5, entity.lastProcessedEventTimeEpochMillis)
        statement.bindText(6, entity.lastProcessedEventId)
        val _tmpLastProcessedDerivationRunId: String? =
            entity.lastProcessedDerivationRunId
        if (_tmpLastProcessedDerivationRunId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastProcessedDerivationRunId)
        }
        statement.bindLong(8, entity.updatedAtEpochMillis)
      }
    }
  }

  /**
   * The arguments are (database, isReadOnly = false, inTransaction = true), so each write runs on
   * a writable connection inside its own transaction.
   */
  public override suspend fun insertRawTransition(value: RawActivityTransitionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRawActivityTransitionEntity.insert(_connection, value)
  }

  public override suspend fun insertLocationEvidence(value: ActivityLocationEvidenceEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityLocationEvidenceEntity.insert(_connection, value)
  }

  public override suspend fun insertDerivationRun(value: DerivationRunEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDerivationRunEntity.insert(_connection, value)
  }

  /**
   * The whole list goes through one transaction. If any row fails for a reason other than an
   * ignored conflict, none of the list is kept. An empty list writes nothing.
   */
  public override suspend fun insertTravelStops(values: List<TravelStopEntryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTravelStopEntryEntity.insert(_connection, values)
  }

  public override suspend fun insertSmartJourneys(values: List<SmartJourneyEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmartJourneyEntity.insert(_connection, values)
  }

  public override suspend fun insertMembership(values: List<SmartJourneyMembershipEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmartJourneyMembershipEntity.insert(_connection, values)
  }

  /**
   * Each call writes the full state row, and the replace semantics sit in the adapter's SQL, not
   * in this method.
   */
  public override suspend fun upsertProcessingState(value: ActivityProcessingStateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityProcessingStateEntity.insert(_connection, value)
  }

  public override suspend fun rawTransitions(): List<RawActivityTransitionEntity> {
    // Sorting by eventId after the timestamp gives rows that share an eventTimeEpochMillis a fixed
    // order, so repeated reads return the same sequence.
    val _sql: String = "SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis, eventId"
    // The arguments are (database, isReadOnly = true, inTransaction = false), so reads use a
    // read-only connection without opening a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name, not position. This keeps SELECT * working if the column
        // order changes, and it throws if a named column is missing.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfIngestionIdentity: Int = getColumnIndexOrThrow(_stmt, "ingestionIdentity")
        val _columnIndexOfCallbackBatchId: Int = getColumnIndexOrThrow(_stmt, "callbackBatchId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfTransitionType: Int = getColumnIndexOrThrow(_stmt, "transitionType")
        val _columnIndexOfEventElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "eventElapsedRealtimeNanos")
        val _columnIndexOfEventTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "eventTimeEpochMillis")
        val _columnIndexOfReceivedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedTimeEpochMillis")
        val _columnIndexOfDeliveryDelayMillis: Int = getColumnIndexOrThrow(_stmt,
            "deliveryDelayMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        // An empty table gives an empty list, never null.
        val _result: MutableList<RawActivityTransitionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RawActivityTransitionEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpIngestionIdentity: String
          _tmpIngestionIdentity = _stmt.getText(_columnIndexOfIngestionIdentity)
          val _tmpCallbackBatchId: String
          _tmpCallbackBatchId = _stmt.getText(_columnIndexOfCallbackBatchId)
          val _tmpActivityType: Int
          // Values are stored as Long and narrowed back to Int. Values written from Int properties
          // come back unchanged.
          _tmpActivityType = _stmt.getLong(_columnIndexOfActivityType).toInt()
          val _tmpTransitionType: Int
          _tmpTransitionType = _stmt.getLong(_columnIndexOfTransitionType).toInt()
          val _tmpEventElapsedRealtimeNanos: Long
          _tmpEventElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEventElapsedRealtimeNanos)
          val _tmpEventTimeEpochMillis: Long
          _tmpEventTimeEpochMillis = _stmt.getLong(_columnIndexOfEventTimeEpochMillis)
          val _tmpReceivedTimeEpochMillis: Long
          _tmpReceivedTimeEpochMillis = _stmt.getLong(_columnIndexOfReceivedTimeEpochMillis)
          val _tmpDeliveryDelayMillis: Long
          _tmpDeliveryDelayMillis = _stmt.getLong(_columnIndexOfDeliveryDelayMillis)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = RawActivityTransitionEntity(_tmpEventId,_tmpIngestionIdentity,_tmpCallbackBatchId,_tmpActivityType,_tmpTransitionType,_tmpEventElapsedRealtimeNanos,_tmpEventTimeEpochMillis,_tmpReceivedTimeEpochMillis,_tmpDeliveryDelayMillis,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when step() or row mapping
        // throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun rawTransitionsInWindow(start: Long, end: Long):
      List<RawActivityTransitionEntity> {
    // The window is half-open: start is included and end is excluded. For start = 1000 and end =
    // 2000, an event at 1000 is returned but one at 2000 is not. This means adjacent windows such
    // as [1000, 2000) and [2000, 3000) never return the same event twice. If end <= start, the
    // result is empty.
    val _sql: String = """
        |
        |        SELECT * FROM raw_activity_transitions
        |        WHERE eventTimeEpochMillis >= ? AND eventTimeEpochMillis < ?
        |        ORDER BY eventTimeEpochMillis, eventId
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are numbered from 1 in the order they appear, so start fills the lower bound
      // and end the upper.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfIngestionIdentity: Int = getColumnIndexOrThrow(_stmt, "ingestionIdentity")
        val _columnIndexOfCallbackBatchId: Int = getColumnIndexOrThrow(_stmt, "callbackBatchId")
        val _columnIndexOfActivityType: Int = getColumnIndexOrThrow(_stmt, "activityType")
        val _columnIndexOfTransitionType: Int = getColumnIndexOrThrow(_stmt, "transitionType")
        val _columnIndexOfEventElapsedRealtimeNanos: Int = getColumnIndexOrThrow(_stmt,
            "eventElapsedRealtimeNanos")
        val _columnIndexOfEventTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "eventTimeEpochMillis")
        val _columnIndexOfReceivedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedTimeEpochMillis")
        val _columnIndexOfDeliveryDelayMillis: Int = getColumnIndexOrThrow(_stmt,
            "deliveryDelayMillis")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "createdAtEpochMillis")
        val _result: MutableList<RawActivityTransitionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RawActivityTransitionEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpIngestionIdentity: String
          _tmpIngestionIdentity = _stmt.getText(_columnIndexOfIngestionIdentity)
          val _tmpCallbackBatchId: String
          _tmpCallbackBatchId = _stmt.getText(_columnIndexOfCallbackBatchId)
          val _tmpActivityType: Int
          _tmpActivityType = _stmt.getLong(_columnIndexOfActivityType).toInt()
          val _tmpTransitionType: Int
          _tmpTransitionType = _stmt.getLong(_columnIndexOfTransitionType).toInt()
          val _tmpEventElapsedRealtimeNanos: Long
          _tmpEventElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEventElapsedRealtimeNanos)
          val _tmpEventTimeEpochMillis: Long
          _tmpEventTimeEpochMillis = _stmt.getLong(_columnIndexOfEventTimeEpochMillis)
          val _tmpReceivedTimeEpochMillis: Long
          _tmpReceivedTimeEpochMillis = _stmt.getLong(_columnIndexOfReceivedTimeEpochMillis)
          val _tmpDeliveryDelayMillis: Long
          _tmpDeliveryDelayMillis = _stmt.getLong(_columnIndexOfDeliveryDelayMillis)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = RawActivityTransitionEntity(_tmpEventId,_tmpIngestionIdentity,_tmpCallbackBatchId,_tmpActivityType,_tmpTransitionType,_tmpEventElapsedRealtimeNanos,_tmpEventTimeEpochMillis,_tmpReceivedTimeEpochMillis,_tmpDeliveryDelayMillis,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun evidenceForEventsInWindow(start: Long, end: Long):
      List<ActivityLocationEvidenceEntity> {
    // The window filters on the linked event's time, not the evidence's own times. Because this is
    // an inner join, evidence whose eventId has no row in raw_activity_transitions is never
    // returned. Rows are ordered by attempt time, with evidenceId breaking ties, so they are not
    // in event order.
    val _sql: String = """
        |
        |        SELECT evidence.* FROM activity_location_evidence evidence
        |        JOIN raw_activity_transitions event ON event.eventId = evidence.eventId
        |        WHERE event.eventTimeEpochMillis >= ? AND event.eventTimeEpochMillis < ?
        |        ORDER BY evidence.attemptedAtEpochMillis, evidence.evidenceId
        |    
        """.trimMargin()
    // Uses the same read-only, non-transactional mode as the other queries, with the same
    // half-open window of start <= event time < end.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfEvidenceId: Int = getColumnIndexOrThrow(_stmt, "evidenceId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfTagType: Int = getColumnIndexOrThrow(_stmt, "tagType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracyMeters")
        val _columnIndexOfFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "fixTimeEpochMillis")
        val _columnIndexOfCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "capturedTimeEpochMillis")
        val _columnIndexOfAttemptedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "attemptedAtEpochMillis")
        val _result: MutableList<ActivityLocationEvidenceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivityLocationEvidenceEntity
          val _tmpEvidenceId: String
          _tmpEvidenceId = _stmt.getText(_columnIndexOfEvidenceId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpTagType: String
          _tmpTagType = _stmt.getText(_columnIndexOfTagType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Each nullable column is checked with isNull first, so SQL NULL maps to Kotlin null
          // instead of a numeric default.
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            // The accuracy column is read as Double and narrowed to Float to match how it was
            // written.
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFixTimeEpochMillis)) {
            _tmpFixTimeEpochMillis = null
          } else {
            _tmpFixTimeEpochMillis = _stmt.getLong(_columnIndexOfFixTimeEpochMillis)
          }
          val _tmpCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCapturedTimeEpochMillis)) {
            _tmpCapturedTimeEpochMillis = null
          } else {
            _tmpCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfCapturedTimeEpochMillis)
          }
          val _tmpAttemptedAtEpochMillis: Long
          _tmpAttemptedAtEpochMillis = _stmt.getLong(_columnIndexOfAttemptedAtEpochMillis)
          _item = ActivityLocationEvidenceEntity(_tmpEvidenceId,_tmpEventId,_tmpTagType,_tmpStatus,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpFixTimeEpochMillis,_tmpCapturedTimeEpochMillis,_tmpAttemptedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because no column in these entities goes through a type converter. VisitId
   * is unwrapped to its value when bound.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
