/*
 * Implements ActivityDerivationDao on a Room database. Write methods pass entities to one insert
 * adapter per entity type inside a write transaction. Read methods prepare SQL, bind arguments,
 * step through the rows and build each entity column by column. Raw activity transitions and their
 * location evidence are the inputs; derivation runs describe processing passes, and travel stop
 * entries, smart journeys and membership rows are outputs tagged with a runId. The "current"
 * queries keep only outputs of COMPLETE, PUBLISHED runs that no newer published run covers, and
 * the UPDATE methods move runs between unpublished, published, superseded and stale. Observe
 * methods return Flows that rerun their query whenever a listed table changes.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

// Generated implementation of ActivityDerivationDao: insert adapters for each entity,
// the insert and upsert methods, and queries that read rows back into entities.
/**
 * Room DAO implementation that reads TravelStopEntryEntity rows straight from SQLite statements.
 * Each query method prepares, binds, steps and closes its own statement on the connection it is
 * given.
 */
// Room implementation of ActivityDerivationDao. These queries read the derivation runs, the
// travel stop entries and the smart journeys, and map each row to its entity.
@Suppress(names = ["UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL", "NAME_SHADOWING", "LocalVariableName", "RemoveRedundantQualifierName", "REDUNDANT_NULLABLE"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  /**
   * The database every method runs against: each suspend method passes it to performSuspending and
   * each observe method passes it to createFlow, so all reads, writes and change notifications go
   * through this one instance. It is assigned once in init from the constructor argument of the
   * same name, which the parameter shadows.
   */
  private val __db: RoomDatabase

  /**
   * Adapter that writes one RawActivityTransitionEntity per call through the connection it is
   * handed. insertRawTransition is its only user in this class, so how a raw transition row is
   * written, including what happens on a duplicate key, is decided inside the adapter rather than
   * here.
   */
  private val __insertAdapterOfRawActivityTransitionEntity:
      EntityInsertAdapter<RawActivityTransitionEntity>

  /**
   * Adapter used only by insertLocationEvidence. The rows it writes are read back by
   * locationEvidence, locationEvidenceById and evidenceForEventsInWindow; only the last of these
   * requires a matching raw transition.
   */
  private val __insertAdapterOfActivityLocationEvidenceEntity:
      EntityInsertAdapter<ActivityLocationEvidenceEntity>

  /**
   * Adapter used only by insertDerivationRun to create a run row. After insertion, a run's status,
   * publication state and staleness change only through the UPDATE methods further down
   * (finishRun, publishRun, the two supersede methods and the two stale methods), not through this
   * adapter.
   */
  private val __insertAdapterOfDerivationRunEntity: EntityInsertAdapter<DerivationRunEntity>

  /**
   * Adapter used by insertTravelStops with its list overload, so one call writes a whole batch of
   * entries on a single connection inside one transaction.
   */
  private val __insertAdapterOfTravelStopEntryEntity: EntityInsertAdapter<TravelStopEntryEntity>

  /**
   * Adapter used by insertSmartJourneys with its list overload. The journeys it writes are what
   * the current-journey queries filter through their run's publication state.
   */
  private val __insertAdapterOfSmartJourneyEntity: EntityInsertAdapter<SmartJourneyEntity>

  /**
   * Adapter used by insertMembership. Membership rows tie a journey (runId plus smartJourneyId) to
   * a derivedEntryId at a sequenceIndex, and observeMembership and membersForRunWindow join on
   * exactly those columns.
   */
  private val __insertAdapterOfSmartJourneyMembershipEntity:
      EntityInsertAdapter<SmartJourneyMembershipEntity>

  /**
   * Adapter used only by upsertProcessingState. That method calls insert and nothing else, so any
   * replace-on-conflict behaviour the name suggests has to come from this adapter's own statement.
   */
  private val __insertAdapterOfActivityProcessingStateEntity:
      EntityInsertAdapter<ActivityProcessingStateEntity>
  /**
   * Each adapter is built once per DAO instance and reused by every insert call, so nothing is
   * allocated per write. Because the fields are vals declared without initialisers, Kotlin
   * requires this block to assign each of them exactly once before any method can use them.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfRawActivityTransitionEntity = RawActivityTransitionInsertAdapter()
    this.__insertAdapterOfActivityLocationEvidenceEntity = ActivityLocationEvidenceInsertAdapter()
    this.__insertAdapterOfDerivationRunEntity = DerivationRunInsertAdapter()
    this.__insertAdapterOfTravelStopEntryEntity = TravelStopEntryInsertAdapter()
    this.__insertAdapterOfSmartJourneyEntity = SmartJourneyInsertAdapter()
    this.__insertAdapterOfSmartJourneyMembershipEntity = SmartJourneyMembershipInsertAdapter()
    this.__insertAdapterOfActivityProcessingStateEntity = ActivityProcessingStateInsertAdapter()
  }

  /**
   * performSuspending is called with isReadOnly false and inTransaction true, so the insert runs
   * on a writable connection inside a transaction and the caller suspends until it commits. If the
   * adapter throws, for example on a constraint failure, the exception reaches the caller and the
   * transaction is rolled back. After a commit, Flows that watch raw_activity_transitions, such as
   * observeRawTransitions, query again and emit.
   */
  public override suspend fun insertRawTransition(value: RawActivityTransitionEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRawActivityTransitionEntity.insert(_connection, value)
  }

  /**
   * Uses the same write path as insertRawTransition. The stored evidence shows up in
   * evidenceForEventsInWindow only while some raw transition has the same eventId and an event
   * time inside the requested window. locationEvidence and locationEvidenceById return it whether
   * or not such a transition exists.
   */
  public override suspend fun insertLocationEvidence(value: ActivityLocationEvidenceEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityLocationEvidenceEntity.insert(_connection, value)
  }

  /**
   * Stores a new run row exactly as the entity describes it. The current-output queries consider a
   * run only while its status is COMPLETE and its publicationState is PUBLISHED, which publishRun
   * sets. finishRun changes the run only while its publicationState is UNPUBLISHED.
   */
  public override suspend fun insertDerivationRun(value: DerivationRunEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDerivationRunEntity.insert(_connection, value)
  }

  /**
   * Writes the whole list in one transaction: either every entry is stored, or, if one insert
   * throws, the transaction rolls back and none are. An empty list still opens and commits a
   * transaction that writes nothing. Each entry becomes visible to the current travel stop queries
   * only through the run its runId names.
   */
  public override suspend fun insertTravelStops(values: List<TravelStopEntryEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTravelStopEntryEntity.insert(_connection, values)
  }

  /**
   * Writes every journey in one transaction, so a failure part way leaves none of the batch
   * behind. Because smart_journeys is watched by observeCurrentSmartJourneys and
   * observeMembership, both of those Flows emit again after the commit.
   */
  public override suspend fun insertSmartJourneys(values: List<SmartJourneyEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmartJourneyEntity.insert(_connection, values)
  }

  /**
   * Stores membership rows in one transaction. observeMembership and membersForRunWindow join
   * membership to journeys on both runId and smartJourneyId, so a membership row whose pair
   * matches no journey is skipped by those two methods, while membership() still returns it.
   */
  public override suspend fun insertMembership(values: List<SmartJourneyMembershipEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSmartJourneyMembershipEntity.insert(_connection, values)
  }

  /**
   * Delegates to insert in a write transaction like the other write methods. The method adds no
   * existence check or UPDATE of its own, so whether an existing processing state row is replaced
   * depends on the adapter's conflict handling.
   */
  public override suspend fun upsertProcessingState(value: ActivityProcessingStateEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityProcessingStateEntity.insert(_connection, value)
  }

  /**
   * Returns every raw transition ordered by event time, with eventId breaking ties, so two events
   * in the same millisecond always come back in the same order. performSuspending runs with
   * isReadOnly true and no transaction. An empty table gives an empty list, not null.
   */
  public override suspend fun rawTransitions(): List<RawActivityTransitionEntity> {
    // observeRawTransitions uses identical SQL, so the one-off read and the Flow list events in
    // the same order; changing the ORDER BY in only one of them would make the two disagree.
    val _sql: String = "SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis, eventId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, rather than for every row.
        // getColumnIndexOrThrow throws when the result has no column of that name, so a table
        // missing a column fails here before any row is read.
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
        // A new list is built for each call and handed to the caller; nothing is cached between
        // calls, so each call reflects the table as it is when the query runs.
        val _result: MutableList<RawActivityTransitionEntity> = mutableListOf()
        // step() runs the query on its first call and then moves to the next row, returning false
        // after the last one. The loop body therefore runs once per row, and zero times for an
        // empty result.
        while (_stmt.step()) {
          val _item: RawActivityTransitionEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpIngestionIdentity: String
          _tmpIngestionIdentity = _stmt.getText(_columnIndexOfIngestionIdentity)
          val _tmpCallbackBatchId: String
          _tmpCallbackBatchId = _stmt.getText(_columnIndexOfCallbackBatchId)
          val _tmpActivityType: Int
          // SQLite returns integers as Long, and toInt keeps only the low 32 bits. A stored
          // activityType of 7 reads back as 7, and so does any value that fits in an Int; a larger
          // value would wrap around.
          _tmpActivityType = _stmt.getLong(_columnIndexOfActivityType).toInt()
          val _tmpTransitionType: Int
          _tmpTransitionType = _stmt.getLong(_columnIndexOfTransitionType).toInt()
          val _tmpEventElapsedRealtimeNanos: Long
          // Elapsed realtime in nanoseconds stays a Long. 64 bits hold about 292 years of
          // nanoseconds, so no narrowing happens here, unlike the activity and transition types
          // above.
          _tmpEventElapsedRealtimeNanos = _stmt.getLong(_columnIndexOfEventElapsedRealtimeNanos)
          val _tmpEventTimeEpochMillis: Long
          _tmpEventTimeEpochMillis = _stmt.getLong(_columnIndexOfEventTimeEpochMillis)
          val _tmpReceivedTimeEpochMillis: Long
          _tmpReceivedTimeEpochMillis = _stmt.getLong(_columnIndexOfReceivedTimeEpochMillis)
          val _tmpDeliveryDelayMillis: Long
          // deliveryDelayMillis is read as stored. It is not recomputed here from
          // receivedTimeEpochMillis minus eventTimeEpochMillis, so if the stored value disagrees
          // with those two times, the entity keeps that disagreement.
          _tmpDeliveryDelayMillis = _stmt.getLong(_columnIndexOfDeliveryDelayMillis)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          // Arguments are passed by position, so their order must match the
          // RawActivityTransitionEntity constructor. Swapping two of the Long timestamps would
          // still compile and would silently put each value in the wrong field.
          _item = RawActivityTransitionEntity(_tmpEventId,_tmpIngestionIdentity,_tmpCallbackBatchId,_tmpActivityType,_tmpTransitionType,_tmpEventElapsedRealtimeNanos,_tmpEventTimeEpochMillis,_tmpReceivedTimeEpochMillis,_tmpDeliveryDelayMillis,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing the statement in finally releases it whether the loop finished or threw. The
        // list built so far is discarded when an exception escapes.
        _stmt.close()
      }
    }
  }

  /**
   * Uses a half-open window. With start 1000 and end 2000, an event at 1000 is included and one at
   * 2000 is not, so back-to-back windows [1000,2000) and [2000,3000) never return the same event.
   * If start is not below end, no event can satisfy both bounds and the list is empty.
   */
  public override suspend fun rawTransitionsInWindow(start: Long, end: Long):
      List<RawActivityTransitionEntity> {
    // trimMargin removes everything up to and including the '|' at the start of each line, leaving
    // plain SQL. Its blank first and last lines are whitespace, which SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM raw_activity_transitions
        |        WHERE eventTimeEpochMillis >= ? AND eventTimeEpochMillis < ?
        |        ORDER BY eventTimeEpochMillis, eventId
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind positions start at 1, while the column indexes the getters use start at 0.
      // Placeholder 1 is the inclusive start and placeholder 2 the exclusive end, in the order
      // they appear in the WHERE clause.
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
        // Mapping is identical to rawTransitions. Only the bound window and the WHERE clause
        // differ, so a new column has to be added to both loops.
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

  /**
   * Filters evidence by the time of the raw event it belongs to, not by its own attempt time.
   * Evidence attempted at 2500 for an event at 1500 is returned for window [1000,2000). The inner
   * JOIN drops evidence whose eventId matches no raw transition. Results are ordered by attempt
   * time, with evidenceId breaking ties.
   */
  public override suspend fun evidenceForEventsInWindow(start: Long, end: Long):
      List<ActivityLocationEvidenceEntity> {
    // Selecting evidence.* keeps only evidence columns in the result. The joined event table also
    // has an eventId, but it is not selected, so getColumnIndexOrThrow below finds exactly one
    // eventId, the evidence row's own.
    val _sql: String = """
        |
        |        SELECT evidence.* FROM activity_location_evidence evidence
        |        JOIN raw_activity_transitions event ON event.eventId = evidence.eventId
        |        WHERE event.eventTimeEpochMillis >= ? AND event.eventTimeEpochMillis < ?
        |        ORDER BY evidence.attemptedAtEpochMillis, evidence.evidenceId
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        // Both bounds apply to event.eventTimeEpochMillis from the joined table, so binding start
        // to 1 and end to 2 mirrors rawTransitionsInWindow; for the same window, the two methods
        // see the same set of events.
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
          // Each nullable column is checked with isNull first, so SQL NULL becomes Kotlin null.
          // Reading it with getDouble alone would give 0.0, which is a valid latitude and could
          // not be told apart from a real fix.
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
            // Accuracy is read as a Double and narrowed to Float, the entity's type. A stored 4.75
            // stays exact, while a value with more precision than a Float holds is rounded to the
            // nearest Float.
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfFixTimeEpochMillis)) {
            _tmpFixTimeEpochMillis = null
          } else {
            // Fix time and captured time are separate nullable values. A row may hold coordinates
            // without a fix time, or the reverse, and the mapping keeps whatever combination is
            // stored, deriving none of them from the others.
            _tmpFixTimeEpochMillis = _stmt.getLong(_columnIndexOfFixTimeEpochMillis)
          }
          val _tmpCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCapturedTimeEpochMillis)) {
            _tmpCapturedTimeEpochMillis = null
          } else {
            _tmpCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfCapturedTimeEpochMillis)
          }
          val _tmpAttemptedAtEpochMillis: Long
          // attemptedAtEpochMillis is read without a null check and passed as a non-null Long. It
          // is also the primary sort key of this query, so rows with equal attempt times are
          // ordered by evidenceId.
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
   * Returns a cold Flow: nothing runs until it is collected. Collection runs the query once, then
   * runs it again each time raw_activity_transitions is written, emitting the full ordered list
   * every time. The false argument to createFlow means each re-query runs outside a transaction.
   */
  public override fun observeRawTransitions(): Flow<List<RawActivityTransitionEntity>> {
    val _sql: String = "SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis, eventId"
    // The table array decides which writes cause a re-query. A change to this SQL that reads
    // another table also needs that table listed here, or writes to it will not refresh
    // collectors.
    return createFlow(__db, false, arrayOf("raw_activity_transitions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          val _tmpCallbackBatchId: String?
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
          _item =
              RawActivityTransitionEntity(_tmpEventId,_tmpIngestionIdentity,_tmpCallbackBatchId,_tmpActivityType,_tmpTransitionType,_tmpEventElapsedRealtimeNanos,_tmpEventTimeEpochMillis,_tmpReceivedTimeEpochMillis,_tmpDeliveryDelayMillis,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        // Each emission is a new list holding the whole table, not only the rows that changed, so
        // collectors compare or replace whole lists.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every evidence row, including evidence whose raw event no longer exists or never
   * existed, ordered by attempt time with evidenceId breaking ties. evidenceForEventsInWindow, by
   * contrast, joins each row to its event.
   */
  public override suspend fun locationEvidence(): List<ActivityLocationEvidenceEntity> {
    val _sql: String = "SELECT * FROM activity_location_evidence ORDER BY attemptedAtEpochMillis, evidenceId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          _item =
              ActivityLocationEvidenceEntity(_tmpEvidenceId,_tmpEventId,_tmpTagType,_tmpStatus,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpFixTimeEpochMillis,_tmpCapturedTimeEpochMillis,_tmpAttemptedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one transition by ingestionIdentity and returns null when none matches. The SQL has
   * no ORDER BY or LIMIT, and only the first row is stepped. If several rows ever shared an
   * identity, SQLite's scan order would decide which one is returned.
   */
  public override suspend fun rawTransitionByIngestionIdentity(identity: String):
      RawActivityTransitionEntity? {
    val _sql: String = "SELECT * FROM raw_activity_transitions WHERE ingestionIdentity = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The identity is bound as a parameter rather than spliced into the SQL, so quote
        // characters in it are compared literally against the column.
        _stmt.bindText(_argIndex, identity)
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
        // _result stays null unless the single step() call finds a row. Rows after the first are
        // never read, and the statement is closed in finally either way.
        val _result: RawActivityTransitionEntity?
        if (_stmt.step()) {
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpIngestionIdentity: String
          _tmpIngestionIdentity = _stmt.getText(_columnIndexOfIngestionIdentity)
          val _tmpCallbackBatchId: String?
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
          _result =
              RawActivityTransitionEntity(_tmpEventId,_tmpIngestionIdentity,_tmpCallbackBatchId,_tmpActivityType,_tmpTransitionType,_tmpEventElapsedRealtimeNanos,_tmpEventTimeEpochMillis,_tmpReceivedTimeEpochMillis,_tmpDeliveryDelayMillis,_tmpCreatedAtEpochMillis)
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
   * Works like rawTransitionByIngestionIdentity: one bound evidenceId, one step, and null when no
   * evidence row has that id.
   */
  public override suspend fun locationEvidenceById(evidenceId: String):
      ActivityLocationEvidenceEntity? {
    val _sql: String = "SELECT * FROM activity_location_evidence WHERE evidenceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, evidenceId)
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
        val _result: ActivityLocationEvidenceEntity?
        if (_stmt.step()) {
          val _tmpEvidenceId: String
          _tmpEvidenceId = _stmt.getText(_columnIndexOfEvidenceId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpTagType: String
          _tmpTagType = _stmt.getText(_columnIndexOfTagType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Nullable columns are mapped exactly as in locationEvidence, so an entity fetched by id
          // equals the one the list methods return for the same row.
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
          _result =
              ActivityLocationEvidenceEntity(_tmpEvidenceId,_tmpEventId,_tmpTagType,_tmpStatus,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpFixTimeEpochMillis,_tmpCapturedTimeEpochMillis,_tmpAttemptedAtEpochMillis)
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
   * Emits journeys from runs whose status is COMPLETE and publicationState is PUBLISHED, hiding
   * each journey that a newer such run covers. A run is newer if it has a later
   * publishedAtEpochMillis, or the same time and a larger runId. It covers a journey if it is
   * FULL_HISTORY, or MILEAGE_WINDOW with the journey's start in [scopeStart, scopeEndExclusive).
   * Example: run A is published at 100 with FULL_HISTORY and run B at 200 for [1000,2000). A's
   * journey starting at 1500 is hidden, A's journey at 2500 stays, and all of B's show.
   */
  public override fun observeCurrentSmartJourneys(): Flow<List<SmartJourneyEntity>> {
    // The SQL is a single string with embedded newlines. The same current-run predicate also
    // appears in currentSmartJourneysInWindow, observeCurrentTravelStops,
    // currentTravelStopsInWindow and observeMembership, so changing the rule for which run is
    // current means editing each copy. A NULL publishedAtEpochMillis makes both timestamp
    // comparisons non-true, so such a run neither hides nor is hidden by that test.
    val _sql: String = "SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n ORDER BY derived.startTimeEpochMillis, derived.smartJourneyId"
    // Both smart_journeys and derivation_runs are watched. Publishing or superseding a run changes
    // which journeys count as current without writing to smart_journeys, and only the
    // derivation_runs entry makes those changes reach collectors.
    return createFlow(__db, false, arrayOf("smart_journeys", "derivation_runs")) { _connection ->
      queryCurrentSmartJourneys(_sql, _connection)
    }
  }

  // Reads every row of the unparameterised current smart journeys query into entities.
  private fun queryCurrentSmartJourneys(
    sql: String,
    connection: SQLiteConnection,
  ): List<SmartJourneyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      // derived.* yields only smart_journeys columns, so runId here is the journey's own column.
      // The joined run's columns, which would repeat names such as runId and status, are not
      // selected.
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
      val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt, "activityReportingDate")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
      val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
      val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
      val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
      val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt, "intermediateStopCount")
      // Location keys and names may be NULL, but the state columns beside them are read as
      // non-null. A journey can therefore record a state for its start or final location with no
      // key or name.
      val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
      val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt, "startLocationState")
      val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
      val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
      val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt, "finalLocationState")
      val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
      val _columnIndexOfIntermediateLocationEvidence: Int = getColumnIndexOrThrow(_stmt, "intermediateLocationEvidence")
      val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
      val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
      val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
      val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
      val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
      val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
      val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
      val _columnIndexOfOutOfHoursEvidenceLabel: Int = getColumnIndexOrThrow(_stmt, "outOfHoursEvidenceLabel")
      val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
      val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt, "gateEvidenceQuality")
      val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt, "independentWorkAnchor")
      val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
      val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
      val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt, "configSnapshotHash")
      val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt, "locationPackageIds")
      val _columnIndexOfLocationPackageHashes: Int = getColumnIndexOrThrow(_stmt, "locationPackageHashes")
      val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt, "matchedLocationTypes")
      val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt, "matchedEvidenceClasses")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
      val _result: MutableList<SmartJourneyEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpSourceFingerprint: String
        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
        val _tmpActivityReportingDate: String
        _tmpActivityReportingDate = _stmt.getText(_columnIndexOfActivityReportingDate)
        val _tmpStartTimeEpochMillis: Long
        _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
        val _tmpEndTimeEpochMillis: Long
        _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
        val _tmpSourceTravelIds: String
        _tmpSourceTravelIds = _stmt.getText(_columnIndexOfSourceTravelIds)
        val _tmpSourceStopIds: String
        _tmpSourceStopIds = _stmt.getText(_columnIndexOfSourceStopIds)
        val _tmpSourceRawEventIds: String
        _tmpSourceRawEventIds = _stmt.getText(_columnIndexOfSourceRawEventIds)
        val _tmpLegCount: Int
        // Counts are stored as SQLite integers and narrowed to Int. A legCount of 3 reads back as
        // 3; only values beyond the Int range would change.
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
        val _tmpStartLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartLocationKey)) {
          _tmpStartLocationKey = null
        } else {
          _tmpStartLocationKey = _stmt.getText(_columnIndexOfStartLocationKey)
        }
        val _tmpStartLocationState: String
        _tmpStartLocationState = _stmt.getText(_columnIndexOfStartLocationState)
        val _tmpStartLocationName: String?
        if (_stmt.isNull(_columnIndexOfStartLocationName)) {
          _tmpStartLocationName = null
        } else {
          _tmpStartLocationName = _stmt.getText(_columnIndexOfStartLocationName)
        }
        val _tmpFinalLocationKey: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationKey)) {
          _tmpFinalLocationKey = null
        } else {
          _tmpFinalLocationKey = _stmt.getText(_columnIndexOfFinalLocationKey)
        }
        val _tmpFinalLocationState: String
        _tmpFinalLocationState = _stmt.getText(_columnIndexOfFinalLocationState)
        val _tmpFinalLocationName: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationName)) {
          _tmpFinalLocationName = null
        } else {
          _tmpFinalLocationName = _stmt.getText(_columnIndexOfFinalLocationName)
        }
        val _tmpIntermediateLocationEvidence: String
        _tmpIntermediateLocationEvidence = _stmt.getText(_columnIndexOfIntermediateLocationEvidence)
        val _tmpWorkLocationPoints: Int
        // The three point totals are read independently and narrowed to Int. Nothing here adds
        // them up or checks them against the assessment text read just below.
        _tmpWorkLocationPoints = _stmt.getLong(_columnIndexOfWorkLocationPoints).toInt()
        val _tmpWorkTimePoints: Int
        _tmpWorkTimePoints = _stmt.getLong(_columnIndexOfWorkTimePoints).toInt()
        val _tmpPersonalPoints: Int
        _tmpPersonalPoints = _stmt.getLong(_columnIndexOfPersonalPoints).toInt()
        val _tmpAssessment: String
        _tmpAssessment = _stmt.getText(_columnIndexOfAssessment)
        val _tmpAssessmentRuleId: String
        _tmpAssessmentRuleId = _stmt.getText(_columnIndexOfAssessmentRuleId)
        val _tmpAssessmentReason: String
        _tmpAssessmentReason = _stmt.getText(_columnIndexOfAssessmentReason)
        val _tmpTimingContext: String
        _tmpTimingContext = _stmt.getText(_columnIndexOfTimingContext)
        val _tmpOutOfHoursEvidenceLabel: String?
        if (_stmt.isNull(_columnIndexOfOutOfHoursEvidenceLabel)) {
          _tmpOutOfHoursEvidenceLabel = null
        } else {
          _tmpOutOfHoursEvidenceLabel = _stmt.getText(_columnIndexOfOutOfHoursEvidenceLabel)
        }
        val _tmpGateEvidence: String?
        if (_stmt.isNull(_columnIndexOfGateEvidence)) {
          _tmpGateEvidence = null
        } else {
          _tmpGateEvidence = _stmt.getText(_columnIndexOfGateEvidence)
        }
        val _tmpGateEvidenceQuality: String?
        if (_stmt.isNull(_columnIndexOfGateEvidenceQuality)) {
          _tmpGateEvidenceQuality = null
        } else {
          _tmpGateEvidenceQuality = _stmt.getText(_columnIndexOfGateEvidenceQuality)
        }
        // independentWorkAnchor is stored as an integer: any nonzero value maps to true, not only
        // 1, and 0 maps to false. getLong returns 0 for a NULL, so a NULL would also read as
        // false.
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
        val _tmpIndependentWorkAnchor: Boolean
        _tmpIndependentWorkAnchor = _tmp != 0
        val _tmpRulesetId: String
        _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
        val _tmpRulesetVersion: Int
        _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
        val _tmpConfigSnapshotHash: String
        _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
        val _tmpLocationPackageIds: String
        _tmpLocationPackageIds = _stmt.getText(_columnIndexOfLocationPackageIds)
        val _tmpLocationPackageHashes: String
        _tmpLocationPackageHashes = _stmt.getText(_columnIndexOfLocationPackageHashes)
        val _tmpMatchedLocationTypes: String
        _tmpMatchedLocationTypes = _stmt.getText(_columnIndexOfMatchedLocationTypes)
        val _tmpMatchedEvidenceClasses: String
        _tmpMatchedEvidenceClasses = _stmt.getText(_columnIndexOfMatchedEvidenceClasses)
        val _tmpDerivedAtEpochMillis: Long
        _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      // The list is returned from inside try, and finally still closes the statement after the
      // list is built. An empty result gives an empty list, not null.
      return _result
    } finally {
      _stmt.close()
    }
  }

  // Journeys of published complete runs that no newer published run covers, starting in [start, end).
  public override suspend fun currentSmartJourneysInWindow(start: Long, end: Long):
      List<SmartJourneyEntity> {
    // The window filter is appended after the current-run predicate, so a journey must be current
    // and also start inside the window. With start 1000 and end 2000, a current journey starting
    // at 1999 is returned, one starting at 2000 is not, and a superseded journey at 1500 is
    // excluded however the window is chosen.
    val _sql: String = "SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n AND derived.startTimeEpochMillis >= ? AND derived.startTimeEpochMillis < ? ORDER BY derived.startTimeEpochMillis, derived.smartJourneyId"
    // Runs once, read-only and outside a transaction, so the result is a snapshot taken at call
    // time. Unlike observeCurrentSmartJourneys, it does not refresh when runs are later published
    // or superseded.
    return performSuspending(__db, true, false) { _connection ->
      queryCurrentSmartJourneysInWindow(_sql, start, end, _connection)
    }
  }

  /**
   * Applies the same current-run rule as observeCurrentSmartJourneys, but to travel_stop_entries,
   * using each entry's startTimeEpochMillis for the MILEAGE_WINDOW coverage test. If run B covers
   * [1000,2000), an older run's entry starting at 1500 is hidden and one starting at 2500 remains.
   * Results are ordered by start time, then derivedEntryId.
   */
  public override fun observeCurrentTravelStops(): Flow<List<TravelStopEntryEntity>> {
    val _sql: String = """
        |SELECT derived.* FROM travel_stop_entries derived 
        |    JOIN derivation_runs run ON run.runId = derived.runId
        |    WHERE run.status = 'COMPLETE'
        |      AND run.publicationState = 'PUBLISHED'
        |      AND NOT EXISTS (
        |          SELECT 1 FROM derivation_runs newer
        |          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'
        |            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR
        |                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))
        |            AND (newer.scopeKind = 'FULL_HISTORY' OR
        |                 (newer.scopeKind = 'MILEAGE_WINDOW'
        |                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis
        |                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))
        |      )
        | ORDER BY derived.startTimeEpochMillis, derived.derivedEntryId
        """.trimMargin()
    // Both travel_stop_entries and derivation_runs are watched, so newly inserted entries and
    // changes in a run's publication state each trigger a fresh query and a new list.
    return createFlow(__db, false, arrayOf("travel_stop_entries", "derivation_runs")) { _connection ->
      readObservedCurrentTravelStops(_sql, _connection)
    }
  }

  // Reads the smart journeys of the query, binding the window start and end as arguments 1 and 2.
  private fun queryCurrentSmartJourneysInWindow(
    sql: String,
    start: Long,
    end: Long,
    connection: SQLiteConnection,
  ): List<SmartJourneyEntity> {
    // Placeholders 1 and 2 are the two '?' at the end of the SQL, after the NOT EXISTS block. The
    // subquery itself has no placeholders, so it does not shift the numbering.
    val _stmt: SQLiteStatement = connection.prepare(sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, start)
      _argIndex = 2
      _stmt.bindLong(_argIndex, end)
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
      val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt,
          "activityReportingDate")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
      val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
      val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
      val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
      val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt,
          "intermediateStopCount")
      val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
      val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt, "startLocationState")
      val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
      val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
      val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt, "finalLocationState")
      val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
      val _columnIndexOfIntermediateLocationEvidence: Int =
          getColumnIndexOrThrow(_stmt, "intermediateLocationEvidence")
      val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
      val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
      val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
      val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
      val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
      val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
      val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
      val _columnIndexOfOutOfHoursEvidenceLabel: Int =
          getColumnIndexOrThrow(_stmt, "outOfHoursEvidenceLabel")
      val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
      val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt,
          "gateEvidenceQuality")
      val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt,
          "independentWorkAnchor")
      val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
      val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
      val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt, "configSnapshotHash")
      val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt, "locationPackageIds")
      val _columnIndexOfLocationPackageHashes: Int =
          getColumnIndexOrThrow(_stmt, "locationPackageHashes")
      val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt,
          "matchedLocationTypes")
      val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt,
          "matchedEvidenceClasses")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
      // Each call builds its own list from the bound window; an empty window, where start is not
      // below end, steps zero rows and returns an empty list.
      val _result: MutableList<SmartJourneyEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpSourceFingerprint: String
        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
        val _tmpActivityReportingDate: String
        _tmpActivityReportingDate = _stmt.getText(_columnIndexOfActivityReportingDate)
        val _tmpStartTimeEpochMillis: Long
        _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
        val _tmpEndTimeEpochMillis: Long
        _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
        val _tmpSourceTravelIds: String
        _tmpSourceTravelIds = _stmt.getText(_columnIndexOfSourceTravelIds)
        val _tmpSourceStopIds: String
        _tmpSourceStopIds = _stmt.getText(_columnIndexOfSourceStopIds)
        val _tmpSourceRawEventIds: String
        _tmpSourceRawEventIds = _stmt.getText(_columnIndexOfSourceRawEventIds)
        val _tmpLegCount: Int
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
        val _tmpStartLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartLocationKey)) {
          _tmpStartLocationKey = null
        } else {
          _tmpStartLocationKey = _stmt.getText(_columnIndexOfStartLocationKey)
        }
        val _tmpStartLocationState: String
        _tmpStartLocationState = _stmt.getText(_columnIndexOfStartLocationState)
        val _tmpStartLocationName: String?
        if (_stmt.isNull(_columnIndexOfStartLocationName)) {
          _tmpStartLocationName = null
        } else {
          _tmpStartLocationName = _stmt.getText(_columnIndexOfStartLocationName)
        }
        val _tmpFinalLocationKey: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationKey)) {
          _tmpFinalLocationKey = null
        } else {
          _tmpFinalLocationKey = _stmt.getText(_columnIndexOfFinalLocationKey)
        }
        val _tmpFinalLocationState: String
        _tmpFinalLocationState = _stmt.getText(_columnIndexOfFinalLocationState)
        val _tmpFinalLocationName: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationName)) {
          _tmpFinalLocationName = null
        } else {
          _tmpFinalLocationName = _stmt.getText(_columnIndexOfFinalLocationName)
        }
        val _tmpIntermediateLocationEvidence: String
        _tmpIntermediateLocationEvidence = _stmt.getText(_columnIndexOfIntermediateLocationEvidence)
        val _tmpWorkLocationPoints: Int
        _tmpWorkLocationPoints = _stmt.getLong(_columnIndexOfWorkLocationPoints).toInt()
        val _tmpWorkTimePoints: Int
        _tmpWorkTimePoints = _stmt.getLong(_columnIndexOfWorkTimePoints).toInt()
        val _tmpPersonalPoints: Int
        _tmpPersonalPoints = _stmt.getLong(_columnIndexOfPersonalPoints).toInt()
        val _tmpAssessment: String
        _tmpAssessment = _stmt.getText(_columnIndexOfAssessment)
        val _tmpAssessmentRuleId: String
        _tmpAssessmentRuleId = _stmt.getText(_columnIndexOfAssessmentRuleId)
        val _tmpAssessmentReason: String
        _tmpAssessmentReason = _stmt.getText(_columnIndexOfAssessmentReason)
        val _tmpTimingContext: String
        _tmpTimingContext = _stmt.getText(_columnIndexOfTimingContext)
        val _tmpOutOfHoursEvidenceLabel: String?
        if (_stmt.isNull(_columnIndexOfOutOfHoursEvidenceLabel)) {
          _tmpOutOfHoursEvidenceLabel = null
        } else {
          _tmpOutOfHoursEvidenceLabel = _stmt.getText(_columnIndexOfOutOfHoursEvidenceLabel)
        }
        val _tmpGateEvidence: String?
        if (_stmt.isNull(_columnIndexOfGateEvidence)) {
          _tmpGateEvidence = null
        } else {
          _tmpGateEvidence = _stmt.getText(_columnIndexOfGateEvidence)
        }
        val _tmpGateEvidenceQuality: String?
        if (_stmt.isNull(_columnIndexOfGateEvidenceQuality)) {
          _tmpGateEvidenceQuality = null
        } else {
          _tmpGateEvidenceQuality = _stmt.getText(_columnIndexOfGateEvidenceQuality)
        }
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
        val _tmpIndependentWorkAnchor: Boolean
        _tmpIndependentWorkAnchor = _tmp != 0
        val _tmpRulesetId: String
        _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
        val _tmpRulesetVersion: Int
        _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
        val _tmpConfigSnapshotHash: String
        _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
        val _tmpLocationPackageIds: String
        _tmpLocationPackageIds = _stmt.getText(_columnIndexOfLocationPackageIds)
        val _tmpLocationPackageHashes: String
        _tmpLocationPackageHashes = _stmt.getText(_columnIndexOfLocationPackageHashes)
        val _tmpMatchedLocationTypes: String
        _tmpMatchedLocationTypes = _stmt.getText(_columnIndexOfMatchedLocationTypes)
        val _tmpMatchedEvidenceClasses: String
        _tmpMatchedEvidenceClasses = _stmt.getText(_columnIndexOfMatchedEvidenceClasses)
        val _tmpDerivedAtEpochMillis: Long
        _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  // Row mapping for the observeCurrentTravelStops query.
  private fun readObservedCurrentTravelStops(_sql: String, _connection: SQLiteConnection):
      List<TravelStopEntryEntity> {
    // Runs once per Flow emission on the connection createFlow supplies. It prepares a fresh
    // statement each time and closes it before returning, so no statement is kept from one
    // emission to the next.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
      val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
      val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endTimeEpochMillis")
      val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
      val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
      val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
      val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLongitude")
      val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
          "startGpsAccuracyMeters")
      val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startGpsFixTimeEpochMillis")
      val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startGpsCapturedTimeEpochMillis")
      val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
      val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
          "startPrimaryLocationKey")
      val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
          "startLocationProvenance")
      val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
      val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
      val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
          "endGpsAccuracyMeters")
      val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endGpsFixTimeEpochMillis")
      val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endGpsCapturedTimeEpochMillis")
      val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
      val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
          "endPrimaryLocationKey")
      val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
          "endLocationProvenance")
      val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt, "derivationVersion")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "derivedAtEpochMillis")
      // The entity is built in the declared order of TravelStopEntryEntity's 29 columns, and rows
      // arrive already sorted by the SQL, so the list order is the query order.
      val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpRunId: String = _stmt.getText(_columnIndexOfRunId)
        val _tmpDerivedEntryId: String = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String = _stmt.getText(_columnIndexOfEntryType)
        val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
        // An entry may lack its start or end raw event, so both event ids are nullable and checked
        // with isNull. sourceEventIds, by contrast, is read as non-null text and kept exactly as
        // stored, with no splitting here.
        val _tmpStartEventId: String?
        if (_stmt.isNull(_columnIndexOfStartEventId)) {
          _tmpStartEventId = null
        } else {
          _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
        }
        val _tmpEndEventId: String?
        if (_stmt.isNull(_columnIndexOfEndEventId)) {
          _tmpEndEventId = null
        } else {
          _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
        }
        val _tmpSourceEventIds: String = _stmt.getText(_columnIndexOfSourceEventIds)
        val _tmpStartTimeEpochMillis: Long = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
        // endTimeEpochMillis and durationMillis are both nullable and read independently. An entry
        // with no end keeps null for both, and neither value is computed from the other or from
        // the start time.
        val _tmpEndTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
          _tmpEndTimeEpochMillis = null
        } else {
          _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
        }
        val _tmpDurationMillis: Long?
        if (_stmt.isNull(_columnIndexOfDurationMillis)) {
          _tmpDurationMillis = null
        } else {
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
        }
        val _tmpDiagnosticNote: String?
        if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
          _tmpDiagnosticNote = null
        } else {
          _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
        }
        val _tmpStartGpsLatitude: Double?
        if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
          _tmpStartGpsLatitude = null
        } else {
          _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
        }
        val _tmpStartGpsLongitude: Double?
        if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
          _tmpStartGpsLongitude = null
        } else {
          _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
        }
        val _tmpStartGpsAccuracyMeters: Float?
        if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
          _tmpStartGpsAccuracyMeters = null
        } else {
          // Start accuracy is read as a Double and narrowed to Float, like the evidence accuracy;
          // the end accuracy below is handled the same way.
          _tmpStartGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
        }
        val _tmpStartGpsFixTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
          _tmpStartGpsFixTimeEpochMillis = null
        } else {
          _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
        }
        val _tmpStartGpsCapturedTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
          _tmpStartGpsCapturedTimeEpochMillis = null
        } else {
          _tmpStartGpsCapturedTimeEpochMillis =
              _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
        }
        // GPS quality and location provenance are read as non-null strings, while the primary
        // location key between them may be null. A row can name a provenance and quality without a
        // resolved location key.
        val _tmpStartGpsQuality: String = _stmt.getText(_columnIndexOfStartGpsQuality)
        val _tmpStartPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
          _tmpStartPrimaryLocationKey = null
        } else {
          _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
        }
        val _tmpStartLocationProvenance: String = _stmt.getText(_columnIndexOfStartLocationProvenance)
        val _tmpEndGpsLatitude: Double?
        if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
          _tmpEndGpsLatitude = null
        } else {
          _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
        }
        val _tmpEndGpsLongitude: Double?
        if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
          _tmpEndGpsLongitude = null
        } else {
          _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
        }
        val _tmpEndGpsAccuracyMeters: Float?
        if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
          _tmpEndGpsAccuracyMeters = null
        } else {
          _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
        }
        val _tmpEndGpsFixTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
          _tmpEndGpsFixTimeEpochMillis = null
        } else {
          _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
        }
        val _tmpEndGpsCapturedTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
          _tmpEndGpsCapturedTimeEpochMillis = null
        } else {
          _tmpEndGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
        }
        val _tmpEndGpsQuality: String = _stmt.getText(_columnIndexOfEndGpsQuality)
        val _tmpEndPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
          _tmpEndPrimaryLocationKey = null
        } else {
          _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
        }
        val _tmpEndLocationProvenance: String = _stmt.getText(_columnIndexOfEndLocationProvenance)
        // derivationVersion is narrowed to Int. derivedAtEpochMillis stays a Long and is passed as
        // the last constructor argument.
        val _tmpDerivationVersion: Int = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
        val _tmpDerivedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        // The constructor takes 29 arguments by position in the entity's declared order.
        // membersForRunWindow maps the same columns with named arguments, which is the easier form
        // to check against the entity when a field is added or moved.
        val _item = TravelStopEntryEntity(_tmpRunId, _tmpDerivedEntryId, _tmpEntryType,
            _tmpStatus, _tmpStartEventId, _tmpEndEventId, _tmpSourceEventIds, _tmpStartTimeEpochMillis,
            _tmpEndTimeEpochMillis, _tmpDurationMillis, _tmpDiagnosticNote, _tmpStartGpsLatitude,
            _tmpStartGpsLongitude, _tmpStartGpsAccuracyMeters, _tmpStartGpsFixTimeEpochMillis,
            _tmpStartGpsCapturedTimeEpochMillis, _tmpStartGpsQuality, _tmpStartPrimaryLocationKey,
            _tmpStartLocationProvenance, _tmpEndGpsLatitude, _tmpEndGpsLongitude, _tmpEndGpsAccuracyMeters,
            _tmpEndGpsFixTimeEpochMillis, _tmpEndGpsCapturedTimeEpochMillis, _tmpEndGpsQuality,
            _tmpEndPrimaryLocationKey, _tmpEndLocationProvenance, _tmpDerivationVersion,
            _tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Snapshot counterpart of observeCurrentTravelStops, limited to entries starting in [start,
   * end). Its mapping is written out inline rather than shared with
   * readObservedCurrentTravelStops, so a new column has to be added in both places.
   */
  public override suspend fun currentTravelStopsInWindow(start: Long, end: Long):
      List<TravelStopEntryEntity> {
    // The SQL is two string literals joined with '+'. The first ends with a newline after the
    // closing parenthesis of NOT EXISTS, and the second starts with ' AND', so the window filter
    // continues the same WHERE clause.
    val _sql: String =
        "SELECT derived.* FROM travel_stop_entries derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n" +
            " AND derived.startTimeEpochMillis >= ? AND derived.startTimeEpochMillis < ? ORDER BY derived.startTimeEpochMillis, derived.derivedEntryId"
    return performSuspending(__db, true, false) { _connection: SQLiteConnection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex = 1
        // start fills placeholder 1 and end fills placeholder 2, the inclusive and exclusive
        // bounds on derived.startTimeEpochMillis.
        _stmt.bindLong(_argIndex, start)
        _argIndex = 2
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
        val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endTimeEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
        val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
        val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt,
            "startGpsLongitude")
        val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "startGpsAccuracyMeters")
        val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsFixTimeEpochMillis")
        val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsCapturedTimeEpochMillis")
        val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
        val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "startPrimaryLocationKey")
        val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "startLocationProvenance")
        val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
        val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
        val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "endGpsAccuracyMeters")
        val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsFixTimeEpochMillis")
        val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsCapturedTimeEpochMillis")
        val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
        val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "endPrimaryLocationKey")
        val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "endLocationProvenance")
        val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt,
            "derivationVersion")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
        // One entity is built per row, in the order the ORDER BY gives: start time first, then
        // derivedEntryId.
        while (_stmt.step()) {
          val _tmpRunId: String = _stmt.getText(_columnIndexOfRunId)
          val _tmpDerivedEntryId: String = _stmt.getText(_columnIndexOfDerivedEntryId)
          val _tmpEntryType: String = _stmt.getText(_columnIndexOfEntryType)
          val _tmpStatus: String = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartEventId: String?
          if (_stmt.isNull(_columnIndexOfStartEventId)) {
            _tmpStartEventId = null
          } else {
            _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
          }
          val _tmpEndEventId: String?
          if (_stmt.isNull(_columnIndexOfEndEventId)) {
            _tmpEndEventId = null
          } else {
            _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
          }
          val _tmpSourceEventIds: String = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpStartTimeEpochMillis: Long = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
          val _tmpEndTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
            _tmpEndTimeEpochMillis = null
          } else {
            _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
          }
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpDiagnosticNote: String?
          if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
            _tmpDiagnosticNote = null
          } else {
            _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
          }
          val _tmpStartGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
            _tmpStartGpsLatitude = null
          } else {
            _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
          }
          val _tmpStartGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
            _tmpStartGpsLongitude = null
          } else {
            _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
          }
          val _tmpStartGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
            _tmpStartGpsAccuracyMeters = null
          } else {
            _tmpStartGpsAccuracyMeters =
                _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
          }
          val _tmpStartGpsFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
            _tmpStartGpsFixTimeEpochMillis = null
          } else {
            _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
          }
          val _tmpStartGpsCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
            _tmpStartGpsCapturedTimeEpochMillis = null
          } else {
            _tmpStartGpsCapturedTimeEpochMillis =
                _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
          }
          val _tmpStartGpsQuality: String = _stmt.getText(_columnIndexOfStartGpsQuality)
          val _tmpStartPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
            _tmpStartPrimaryLocationKey = null
          } else {
            _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
          }
          val _tmpStartLocationProvenance: String =
              _stmt.getText(_columnIndexOfStartLocationProvenance)
          val _tmpEndGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
            _tmpEndGpsLatitude = null
          } else {
            _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
          }
          val _tmpEndGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
            _tmpEndGpsLongitude = null
          } else {
            _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
          }
          val _tmpEndGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
            _tmpEndGpsAccuracyMeters = null
          } else {
            _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
          }
          val _tmpEndGpsFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
            _tmpEndGpsFixTimeEpochMillis = null
          } else {
            _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
          }
          val _tmpEndGpsCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
            _tmpEndGpsCapturedTimeEpochMillis = null
          } else {
            _tmpEndGpsCapturedTimeEpochMillis =
                _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
          }
          val _tmpEndGpsQuality: String = _stmt.getText(_columnIndexOfEndGpsQuality)
          val _tmpEndPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
            _tmpEndPrimaryLocationKey = null
          } else {
            _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
          }
          val _tmpEndLocationProvenance: String = _stmt.getText(_columnIndexOfEndLocationProvenance)
          val _tmpDerivationVersion: Int = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
          val _tmpDerivedAtEpochMillis: Long = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
          val _item = TravelStopEntryEntity(_tmpRunId, _tmpDerivedEntryId, _tmpEntryType,
              _tmpStatus, _tmpStartEventId, _tmpEndEventId, _tmpSourceEventIds, _tmpStartTimeEpochMillis,
              _tmpEndTimeEpochMillis, _tmpDurationMillis, _tmpDiagnosticNote, _tmpStartGpsLatitude,
              _tmpStartGpsLongitude, _tmpStartGpsAccuracyMeters, _tmpStartGpsFixTimeEpochMillis,
              _tmpStartGpsCapturedTimeEpochMillis, _tmpStartGpsQuality, _tmpStartPrimaryLocationKey,
              _tmpStartLocationProvenance, _tmpEndGpsLatitude, _tmpEndGpsLongitude,
              _tmpEndGpsAccuracyMeters, _tmpEndGpsFixTimeEpochMillis, _tmpEndGpsCapturedTimeEpochMillis,
              _tmpEndGpsQuality, _tmpEndPrimaryLocationKey, _tmpEndLocationProvenance,
              _tmpDerivationVersion, _tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Runs the travel stop window query on the given connection and maps each row to an entity.
  private fun currentTravelStopsInWindow(
    _sql: String,
    _startMillis: Long,
    _endMillis: Long,
    _connection: SQLiteConnection,
  ): List<TravelStopEntryEntity> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, _startMillis)
      _argIndex = 2
      _stmt.bindLong(_argIndex, _endMillis)
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
      val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
      val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
      val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
      val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
      val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLongitude")
      val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
          "startGpsAccuracyMeters")
      val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startGpsFixTimeEpochMillis")
      val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "startGpsCapturedTimeEpochMillis")
      val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
      val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
          "startPrimaryLocationKey")
      val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
          "startLocationProvenance")
      val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
      val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
      val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
          "endGpsAccuracyMeters")
      val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endGpsFixTimeEpochMillis")
      val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "endGpsCapturedTimeEpochMillis")
      val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
      val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
          "endPrimaryLocationKey")
      val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
          "endLocationProvenance")
      val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt, "derivationVersion")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
          "derivedAtEpochMillis")
      val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: TravelStopEntryEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpDerivedEntryId: String
        _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String
        _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpStartEventId: String?
        if (_stmt.isNull(_columnIndexOfStartEventId)) {
          _tmpStartEventId = null
        } else {
          _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
        }
        val _tmpEndEventId: String?
        if (_stmt.isNull(_columnIndexOfEndEventId)) {
          _tmpEndEventId = null
        } else {
          _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
        }
        val _tmpSourceEventIds: String
        _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
        val _tmpStartTimeEpochMillis: Long
        _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
        val _tmpEndTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
          _tmpEndTimeEpochMillis = null
        } else {
          _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
        }
        val _tmpDurationMillis: Long?
        if (_stmt.isNull(_columnIndexOfDurationMillis)) {
          _tmpDurationMillis = null
        } else {
          _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
        }
        val _tmpDiagnosticNote: String?
        if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
          _tmpDiagnosticNote = null
        } else {
          _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
        }
        val _tmpStartGpsLatitude: Double?
        if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
          _tmpStartGpsLatitude = null
        } else {
          _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
        }
        val _tmpStartGpsLongitude: Double?
        if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
          _tmpStartGpsLongitude = null
        } else {
          _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
        }
        val _tmpStartGpsAccuracyMeters: Float?
        if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
          _tmpStartGpsAccuracyMeters = null
        } else {
          _tmpStartGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
        }
        val _tmpStartGpsFixTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
          _tmpStartGpsFixTimeEpochMillis = null
        } else {
          _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
        }
        val _tmpStartGpsCapturedTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
          _tmpStartGpsCapturedTimeEpochMillis = null
        } else {
          _tmpStartGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
        }
        val _tmpStartGpsQuality: String
        _tmpStartGpsQuality = _stmt.getText(_columnIndexOfStartGpsQuality)
        val _tmpStartPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
          _tmpStartPrimaryLocationKey = null
        } else {
          _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
        }
        val _tmpStartLocationProvenance: String
        _tmpStartLocationProvenance = _stmt.getText(_columnIndexOfStartLocationProvenance)
        val _tmpEndGpsLatitude: Double?
        if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
          _tmpEndGpsLatitude = null
        } else {
          _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
        }
        val _tmpEndGpsLongitude: Double?
        if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
          _tmpEndGpsLongitude = null
        } else {
          _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
        }
        val _tmpEndGpsAccuracyMeters: Float?
        if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
          _tmpEndGpsAccuracyMeters = null
        } else {
          _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
        }
        val _tmpEndGpsFixTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
          _tmpEndGpsFixTimeEpochMillis = null
        } else {
          _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
        }
        val _tmpEndGpsCapturedTimeEpochMillis: Long?
        if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
          _tmpEndGpsCapturedTimeEpochMillis = null
        } else {
          _tmpEndGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
        }
        val _tmpEndGpsQuality: String
        _tmpEndGpsQuality = _stmt.getText(_columnIndexOfEndGpsQuality)
        val _tmpEndPrimaryLocationKey: String?
        if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
          _tmpEndPrimaryLocationKey = null
        } else {
          _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
        }
        val _tmpEndLocationProvenance: String
        _tmpEndLocationProvenance = _stmt.getText(_columnIndexOfEndLocationProvenance)
        val _tmpDerivationVersion: Int
        _tmpDerivationVersion = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
        val _tmpDerivedAtEpochMillis: Long
        _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        _item =
            TravelStopEntryEntity(_tmpRunId,_tmpDerivedEntryId,_tmpEntryType,_tmpStatus,_tmpStartEventId,_tmpEndEventId,_tmpSourceEventIds,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpDurationMillis,_tmpDiagnosticNote,_tmpStartGpsLatitude,_tmpStartGpsLongitude,_tmpStartGpsAccuracyMeters,_tmpStartGpsFixTimeEpochMillis,_tmpStartGpsCapturedTimeEpochMillis,_tmpStartGpsQuality,_tmpStartPrimaryLocationKey,_tmpStartLocationProvenance,_tmpEndGpsLatitude,_tmpEndGpsLongitude,_tmpEndGpsAccuracyMeters,_tmpEndGpsFixTimeEpochMillis,_tmpEndGpsCapturedTimeEpochMillis,_tmpEndGpsQuality,_tmpEndPrimaryLocationKey,_tmpEndLocationProvenance,_tmpDerivationVersion,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Builds the IN list at call time because its length depends on ids. For ids [r1, r2, r3] the
   * SQL ends 'WHERE runId IN (?,?,?)', and each id is bound to positions 1 to 3 in order. There is
   * no ORDER BY, so SQLite picks the row order. An id listed twice still matches its run once, and
   * ids with no run are simply absent.
   */
  override suspend fun derivationRunsById(ids: List<String>): List<DerivationRunEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM derivation_runs WHERE runId IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes one '?' per id, separated by commas. With an empty list it writes
    // nothing, giving 'IN ()', which SQLite accepts as an empty set, so the query returns no rows.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The SQL string is finished before performSuspending, and the lambda captures it. The
    // placeholder count comes from ids.size, and the binding loop iterates the same list, so the
    // two agree as long as the list does not change between those points.
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // _argIndex starts at 1 and is incremented after each bind, so the nth id in the list
        // fills the nth placeholder.
        for (_item: String in ids) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfActivePackageSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "activePackageSnapshot")
        val _columnIndexOfPersonalDatasetSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "personalDatasetSnapshot")
        val _columnIndexOfMatchingSnapshotFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "matchingSnapshotFingerprint")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "inputFingerprint")
        val _columnIndexOfScopeKind: Int = getColumnIndexOrThrow(_stmt, "scopeKind")
        val _columnIndexOfScopeStartEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeStartEpochMillis")
        val _columnIndexOfScopeEndExclusiveEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeEndExclusiveEpochMillis")
        val _columnIndexOfPublicationState: Int = getColumnIndexOrThrow(_stmt, "publicationState")
        val _columnIndexOfPublishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "publishedAtEpochMillis")
        val _columnIndexOfIsStale: Int = getColumnIndexOrThrow(_stmt, "isStale")
        val _columnIndexOfStaleReason: Int = getColumnIndexOrThrow(_stmt, "staleReason")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<DerivationRunEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: DerivationRunEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          // completedAtEpochMillis is nullable. finishRun and publishRun are the methods here that
          // set it, and both take the time from their caller.
          val _tmpCompletedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMillis)) {
            _tmpCompletedAtEpochMillis = null
          } else {
            _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          // rulesetVersion is narrowed to Int, like the other integer columns; the ruleset id and
          // config hash beside it are non-null text.
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpActivePackageSnapshot: String
          _tmpActivePackageSnapshot = _stmt.getText(_columnIndexOfActivePackageSnapshot)
          val _tmpPersonalDatasetSnapshot: String?
          if (_stmt.isNull(_columnIndexOfPersonalDatasetSnapshot)) {
            _tmpPersonalDatasetSnapshot = null
          } else {
            _tmpPersonalDatasetSnapshot = _stmt.getText(_columnIndexOfPersonalDatasetSnapshot)
          }
          val _tmpMatchingSnapshotFingerprint: String
          _tmpMatchingSnapshotFingerprint = _stmt.getText(_columnIndexOfMatchingSnapshotFingerprint)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpScopeKind: String
          _tmpScopeKind = _stmt.getText(_columnIndexOfScopeKind)
          // Scope bounds are nullable. The current-run queries read them only for MILEAGE_WINDOW
          // runs, and in SQL a comparison with NULL is never true, so a MILEAGE_WINDOW run with a
          // missing bound covers no journey or entry.
          val _tmpScopeStartEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeStartEpochMillis)) {
            _tmpScopeStartEpochMillis = null
          } else {
            _tmpScopeStartEpochMillis = _stmt.getLong(_columnIndexOfScopeStartEpochMillis)
          }
          val _tmpScopeEndExclusiveEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeEndExclusiveEpochMillis)) {
            _tmpScopeEndExclusiveEpochMillis = null
          } else {
            _tmpScopeEndExclusiveEpochMillis = _stmt.getLong(_columnIndexOfScopeEndExclusiveEpochMillis)
          }
          val _tmpPublicationState: String
          _tmpPublicationState = _stmt.getText(_columnIndexOfPublicationState)
          // publishRun sets publishedAtEpochMillis. In SQLite a NULL sorts below every value, so a
          // descending order puts runs without a publication time last.
          val _tmpPublishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPublishedAtEpochMillis)) {
            _tmpPublishedAtEpochMillis = null
          } else {
            _tmpPublishedAtEpochMillis = _stmt.getLong(_columnIndexOfPublishedAtEpochMillis)
          }
          val _tmpIsStale: Boolean
          val _tmp: Int
          // isStale is stored as 0 or 1 by the stale methods below. Any nonzero value reads as
          // true.
          _tmp = _stmt.getLong(_columnIndexOfIsStale).toInt()
          _tmpIsStale = _tmp != 0
          val _tmpStaleReason: String?
          if (_stmt.isNull(_columnIndexOfStaleReason)) {
            _tmpStaleReason = null
          } else {
            _tmpStaleReason = _stmt.getText(_columnIndexOfStaleReason)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          // The constructor takes 19 arguments by position, matching the order of
          // DerivationRunEntity's fields. readFirstDerivationRun and derivationRuns use the same
          // order.
          _item_1 =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every run in any state, ordered by start time with runId breaking ties. Unlike
   * latestCompleteRun, it applies no status or publication filter, so failed, unpublished and
   * superseded runs are included.
   */
  public override suspend fun derivationRuns(): List<DerivationRunEntity> {
    val _sql: String = "SELECT * FROM derivation_runs ORDER BY startedAtEpochMillis, runId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfActivePackageSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "activePackageSnapshot")
        val _columnIndexOfPersonalDatasetSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "personalDatasetSnapshot")
        val _columnIndexOfMatchingSnapshotFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "matchingSnapshotFingerprint")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "inputFingerprint")
        val _columnIndexOfScopeKind: Int = getColumnIndexOrThrow(_stmt, "scopeKind")
        val _columnIndexOfScopeStartEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeStartEpochMillis")
        val _columnIndexOfScopeEndExclusiveEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeEndExclusiveEpochMillis")
        val _columnIndexOfPublicationState: Int = getColumnIndexOrThrow(_stmt, "publicationState")
        val _columnIndexOfPublishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "publishedAtEpochMillis")
        val _columnIndexOfIsStale: Int = getColumnIndexOrThrow(_stmt, "isStale")
        val _columnIndexOfStaleReason: Int = getColumnIndexOrThrow(_stmt, "staleReason")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _result: MutableList<DerivationRunEntity> = mutableListOf()
        // Same mapping as derivationRunsById, including the nullable scope, publication and error
        // columns, so the two methods produce equal entities for the same row.
        while (_stmt.step()) {
          val _item: DerivationRunEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpCompletedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMillis)) {
            _tmpCompletedAtEpochMillis = null
          } else {
            _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpActivePackageSnapshot: String
          _tmpActivePackageSnapshot = _stmt.getText(_columnIndexOfActivePackageSnapshot)
          val _tmpPersonalDatasetSnapshot: String?
          if (_stmt.isNull(_columnIndexOfPersonalDatasetSnapshot)) {
            _tmpPersonalDatasetSnapshot = null
          } else {
            _tmpPersonalDatasetSnapshot = _stmt.getText(_columnIndexOfPersonalDatasetSnapshot)
          }
          val _tmpMatchingSnapshotFingerprint: String
          _tmpMatchingSnapshotFingerprint = _stmt.getText(_columnIndexOfMatchingSnapshotFingerprint)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpScopeKind: String
          _tmpScopeKind = _stmt.getText(_columnIndexOfScopeKind)
          val _tmpScopeStartEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeStartEpochMillis)) {
            _tmpScopeStartEpochMillis = null
          } else {
            _tmpScopeStartEpochMillis = _stmt.getLong(_columnIndexOfScopeStartEpochMillis)
          }
          val _tmpScopeEndExclusiveEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeEndExclusiveEpochMillis)) {
            _tmpScopeEndExclusiveEpochMillis = null
          } else {
            _tmpScopeEndExclusiveEpochMillis = _stmt.getLong(_columnIndexOfScopeEndExclusiveEpochMillis)
          }
          val _tmpPublicationState: String
          _tmpPublicationState = _stmt.getText(_columnIndexOfPublicationState)
          val _tmpPublishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPublishedAtEpochMillis)) {
            _tmpPublishedAtEpochMillis = null
          } else {
            _tmpPublishedAtEpochMillis = _stmt.getLong(_columnIndexOfPublishedAtEpochMillis)
          }
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsStale).toInt()
          val _tmpIsStale: Boolean
          _tmpIsStale = _tmp != 0
          val _tmpStaleReason: String?
          if (_stmt.isNull(_columnIndexOfStaleReason)) {
            _tmpStaleReason = null
          } else {
            _tmpStaleReason = _stmt.getText(_columnIndexOfStaleReason)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _item =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every travel stop entry of every run, published or not, ordered by start time with
   * derivedEntryId breaking ties. Entries from different runs that start at the same moment are
   * interleaved by derivedEntryId, since runId is not in the ORDER BY.
   */
  public override suspend fun travelStops(): List<TravelStopEntryEntity> {
    val _sql: String = "SELECT * FROM travel_stop_entries ORDER BY startTimeEpochMillis, derivedEntryId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
        val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
        val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
        val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLongitude")
        val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "startGpsAccuracyMeters")
        val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsFixTimeEpochMillis")
        val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsCapturedTimeEpochMillis")
        val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
        val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "startPrimaryLocationKey")
        val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "startLocationProvenance")
        val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
        val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
        val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "endGpsAccuracyMeters")
        val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsFixTimeEpochMillis")
        val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsCapturedTimeEpochMillis")
        val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
        val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "endPrimaryLocationKey")
        val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "endLocationProvenance")
        val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt, "derivationVersion")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
        val _result: MutableList<TravelStopEntryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TravelStopEntryEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpDerivedEntryId: String
          _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
          val _tmpEntryType: String
          _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpStartEventId: String?
          if (_stmt.isNull(_columnIndexOfStartEventId)) {
            _tmpStartEventId = null
          } else {
            _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
          }
          val _tmpEndEventId: String?
          if (_stmt.isNull(_columnIndexOfEndEventId)) {
            _tmpEndEventId = null
          } else {
            _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
          }
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpStartTimeEpochMillis: Long
          _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
          val _tmpEndTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
            _tmpEndTimeEpochMillis = null
          } else {
            _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
          }
          val _tmpDurationMillis: Long?
          if (_stmt.isNull(_columnIndexOfDurationMillis)) {
            _tmpDurationMillis = null
          } else {
            _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
          }
          val _tmpDiagnosticNote: String?
          if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
            _tmpDiagnosticNote = null
          } else {
            _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
          }
          val _tmpStartGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
            _tmpStartGpsLatitude = null
          } else {
            _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
          }
          val _tmpStartGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
            _tmpStartGpsLongitude = null
          } else {
            _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
          }
          val _tmpStartGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
            _tmpStartGpsAccuracyMeters = null
          } else {
            _tmpStartGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
          }
          val _tmpStartGpsFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
            _tmpStartGpsFixTimeEpochMillis = null
          } else {
            _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
          }
          val _tmpStartGpsCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
            _tmpStartGpsCapturedTimeEpochMillis = null
          } else {
            _tmpStartGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
          }
          val _tmpStartGpsQuality: String
          _tmpStartGpsQuality = _stmt.getText(_columnIndexOfStartGpsQuality)
          val _tmpStartPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
            _tmpStartPrimaryLocationKey = null
          } else {
            _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
          }
          val _tmpStartLocationProvenance: String
          _tmpStartLocationProvenance = _stmt.getText(_columnIndexOfStartLocationProvenance)
          val _tmpEndGpsLatitude: Double?
          if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
            _tmpEndGpsLatitude = null
          } else {
            _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
          }
          val _tmpEndGpsLongitude: Double?
          if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
            _tmpEndGpsLongitude = null
          } else {
            _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
          }
          val _tmpEndGpsAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
            _tmpEndGpsAccuracyMeters = null
          } else {
            _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
          }
          val _tmpEndGpsFixTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
            _tmpEndGpsFixTimeEpochMillis = null
          } else {
            _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
          }
          val _tmpEndGpsCapturedTimeEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
            _tmpEndGpsCapturedTimeEpochMillis = null
          } else {
            _tmpEndGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
          }
          val _tmpEndGpsQuality: String
          _tmpEndGpsQuality = _stmt.getText(_columnIndexOfEndGpsQuality)
          val _tmpEndPrimaryLocationKey: String?
          if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
            _tmpEndPrimaryLocationKey = null
          } else {
            _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
          }
          val _tmpEndLocationProvenance: String
          _tmpEndLocationProvenance = _stmt.getText(_columnIndexOfEndLocationProvenance)
          val _tmpDerivationVersion: Int
          _tmpDerivationVersion = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
          val _tmpDerivedAtEpochMillis: Long
          _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
          _item =
              TravelStopEntryEntity(_tmpRunId,_tmpDerivedEntryId,_tmpEntryType,_tmpStatus,_tmpStartEventId,_tmpEndEventId,_tmpSourceEventIds,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpDurationMillis,_tmpDiagnosticNote,_tmpStartGpsLatitude,_tmpStartGpsLongitude,_tmpStartGpsAccuracyMeters,_tmpStartGpsFixTimeEpochMillis,_tmpStartGpsCapturedTimeEpochMillis,_tmpStartGpsQuality,_tmpStartPrimaryLocationKey,_tmpStartLocationProvenance,_tmpEndGpsLatitude,_tmpEndGpsLongitude,_tmpEndGpsAccuracyMeters,_tmpEndGpsFixTimeEpochMillis,_tmpEndGpsCapturedTimeEpochMillis,_tmpEndGpsQuality,_tmpEndPrimaryLocationKey,_tmpEndLocationProvenance,_tmpDerivationVersion,_tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This query uses the same read-only, non-transactional settings as the other queries.
   * readSmartJourneys is handed the SQL and the connection and produces the rows.
   */
  public override suspend fun smartJourneys(): List<SmartJourneyEntity> {
    // Returns journeys of every run, including unpublished and superseded ones, ordered by start
    // time and then smartJourneyId. observeCurrentSmartJourneys is the query that keeps only
    // journeys of current runs.
    val _sql: String = "SELECT * FROM smart_journeys ORDER BY startTimeEpochMillis, smartJourneyId"
    return performSuspending(__db, true, false) { _connection ->
        readSmartJourneys(_sql, _connection)
    }
  }

  /**
   * Uses the same column-by-column mapping as queryCurrentSmartJourneys but binds nothing, so it
   * only suits SQL without placeholders. SQLite treats an unbound '?' as NULL, and a comparison
   * with NULL matches no row.
   */
  private fun readSmartJourneys(sql: String, connection: SQLiteConnection):
      List<SmartJourneyEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt, "sourceFingerprint")
      val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt, "activityReportingDate")
      val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startTimeEpochMillis")
      val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
      val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
      val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
      val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
      val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
      val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt, "intermediateStopCount")
      val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
      val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt, "startLocationState")
      val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
      val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
      val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt, "finalLocationState")
      val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
      val _columnIndexOfIntermediateLocationEvidence: Int = getColumnIndexOrThrow(_stmt, "intermediateLocationEvidence")
      val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
      val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
      val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
      val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
      val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
      val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
      val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
      val _columnIndexOfOutOfHoursEvidenceLabel: Int = getColumnIndexOrThrow(_stmt, "outOfHoursEvidenceLabel")
      val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
      val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt, "gateEvidenceQuality")
      val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt, "independentWorkAnchor")
      val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
      val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
      val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt, "configSnapshotHash")
      val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt, "locationPackageIds")
      val _columnIndexOfLocationPackageHashes: Int = getColumnIndexOrThrow(_stmt, "locationPackageHashes")
      val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt, "matchedLocationTypes")
      val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt, "matchedEvidenceClasses")
      val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "derivedAtEpochMillis")
      val _result: MutableList<SmartJourneyEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpSourceFingerprint: String
        _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
        val _tmpActivityReportingDate: String
        _tmpActivityReportingDate = _stmt.getText(_columnIndexOfActivityReportingDate)
        val _tmpStartTimeEpochMillis: Long
        _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
        val _tmpEndTimeEpochMillis: Long
        _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
        val _tmpSourceTravelIds: String
        _tmpSourceTravelIds = _stmt.getText(_columnIndexOfSourceTravelIds)
        val _tmpSourceStopIds: String
        _tmpSourceStopIds = _stmt.getText(_columnIndexOfSourceStopIds)
        val _tmpSourceRawEventIds: String
        _tmpSourceRawEventIds = _stmt.getText(_columnIndexOfSourceRawEventIds)
        val _tmpLegCount: Int
        _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
        val _tmpIntermediateStopCount: Int
        _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
        val _tmpStartLocationKey: String?
        if (_stmt.isNull(_columnIndexOfStartLocationKey)) {
          _tmpStartLocationKey = null
        } else {
          _tmpStartLocationKey = _stmt.getText(_columnIndexOfStartLocationKey)
        }
        val _tmpStartLocationState: String
        _tmpStartLocationState = _stmt.getText(_columnIndexOfStartLocationState)
        val _tmpStartLocationName: String?
        if (_stmt.isNull(_columnIndexOfStartLocationName)) {
          _tmpStartLocationName = null
        } else {
          _tmpStartLocationName = _stmt.getText(_columnIndexOfStartLocationName)
        }
        val _tmpFinalLocationKey: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationKey)) {
          _tmpFinalLocationKey = null
        } else {
          _tmpFinalLocationKey = _stmt.getText(_columnIndexOfFinalLocationKey)
        }
        val _tmpFinalLocationState: String
        _tmpFinalLocationState = _stmt.getText(_columnIndexOfFinalLocationState)
        val _tmpFinalLocationName: String?
        if (_stmt.isNull(_columnIndexOfFinalLocationName)) {
          _tmpFinalLocationName = null
        } else {
          _tmpFinalLocationName = _stmt.getText(_columnIndexOfFinalLocationName)
        }
        val _tmpIntermediateLocationEvidence: String
        _tmpIntermediateLocationEvidence = _stmt.getText(_columnIndexOfIntermediateLocationEvidence)
        val _tmpWorkLocationPoints: Int
        _tmpWorkLocationPoints = _stmt.getLong(_columnIndexOfWorkLocationPoints).toInt()
        val _tmpWorkTimePoints: Int
        _tmpWorkTimePoints = _stmt.getLong(_columnIndexOfWorkTimePoints).toInt()
        val _tmpPersonalPoints: Int
        _tmpPersonalPoints = _stmt.getLong(_columnIndexOfPersonalPoints).toInt()
        val _tmpAssessment: String
        _tmpAssessment = _stmt.getText(_columnIndexOfAssessment)
        val _tmpAssessmentRuleId: String
        _tmpAssessmentRuleId = _stmt.getText(_columnIndexOfAssessmentRuleId)
        val _tmpAssessmentReason: String
        _tmpAssessmentReason = _stmt.getText(_columnIndexOfAssessmentReason)
        val _tmpTimingContext: String
        _tmpTimingContext = _stmt.getText(_columnIndexOfTimingContext)
        val _tmpOutOfHoursEvidenceLabel: String?
        if (_stmt.isNull(_columnIndexOfOutOfHoursEvidenceLabel)) {
          _tmpOutOfHoursEvidenceLabel = null
        } else {
          _tmpOutOfHoursEvidenceLabel = _stmt.getText(_columnIndexOfOutOfHoursEvidenceLabel)
        }
        val _tmpGateEvidence: String?
        if (_stmt.isNull(_columnIndexOfGateEvidence)) {
          _tmpGateEvidence = null
        } else {
          _tmpGateEvidence = _stmt.getText(_columnIndexOfGateEvidence)
        }
        val _tmpGateEvidenceQuality: String?
        if (_stmt.isNull(_columnIndexOfGateEvidenceQuality)) {
          _tmpGateEvidenceQuality = null
        } else {
          _tmpGateEvidenceQuality = _stmt.getText(_columnIndexOfGateEvidenceQuality)
        }
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
        val _tmpIndependentWorkAnchor: Boolean
        // The anchor flag follows the same rule as in queryCurrentSmartJourneys: 0 is false and
        // any other stored integer is true.
        _tmpIndependentWorkAnchor = _tmp != 0
        val _tmpRulesetId: String
        _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
        val _tmpRulesetVersion: Int
        _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
        val _tmpConfigSnapshotHash: String
        _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
        val _tmpLocationPackageIds: String
        _tmpLocationPackageIds = _stmt.getText(_columnIndexOfLocationPackageIds)
        val _tmpLocationPackageHashes: String
        _tmpLocationPackageHashes = _stmt.getText(_columnIndexOfLocationPackageHashes)
        val _tmpMatchedLocationTypes: String
        _tmpMatchedLocationTypes = _stmt.getText(_columnIndexOfMatchedLocationTypes)
        val _tmpMatchedEvidenceClasses: String
        _tmpMatchedEvidenceClasses = _stmt.getText(_columnIndexOfMatchedEvidenceClasses)
        val _tmpDerivedAtEpochMillis: Long
        _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
        _item =
            SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns all membership rows of every run, grouped by smartJourneyId and ordered by
   * sequenceIndex within each group. runId is not in the ORDER BY, so if two runs reuse a
   * smartJourneyId, their members are interleaved by sequenceIndex.
   */
  public override suspend fun membership(): List<SmartJourneyMembershipEntity> {
    val _sql: String =
        "SELECT * FROM smart_journey_membership ORDER BY smartJourneyId, sequenceIndex"
    return performSuspending(__db, true, false) { _connection ->
      readMembership(_sql, _connection)
    }
  }

  /**
   * Maps the five membership columns one row at a time. sequenceIndex is narrowed to Int, and no
   * check is made that indexes are contiguous or unique within a journey.
   */
  private fun readMembership(sql: String, connection: SQLiteConnection):
      List<SmartJourneyMembershipEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
      val _result: MutableList<SmartJourneyMembershipEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyMembershipEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpDerivedEntryId: String
        _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String
        _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
        val _tmpSequenceIndex: Int
        _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
        _item =
            SmartJourneyMembershipEntity(_tmpRunId,_tmpSmartJourneyId,_tmpDerivedEntryId,_tmpEntryType,_tmpSequenceIndex)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs the current-journey query as a subquery named journey and keeps a membership row only
   * when both its runId and smartJourneyId match a current journey. Memberships of a superseded
   * run therefore drop out even when a newer run reuses the same smartJourneyId.
   */
  public override fun observeMembership(): Flow<List<SmartJourneyMembershipEntity>> {
    // Memberships of journeys whose run is the newest complete, published run covering them.
    val _sql: String =
        "\n        SELECT member.* FROM smart_journey_membership member\n        JOIN (SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n) journey\n          ON journey.runId = member.runId AND journey.smartJourneyId = member.smartJourneyId\n        ORDER BY member.smartJourneyId, member.sequenceIndex\n    "
    // Three tables are watched. A new membership row, a new journey or a publication change in
    // derivation_runs can each change which rows qualify, so a write to any of them refreshes the
    // list.
    return createFlow(__db, false, arrayOf("smart_journey_membership", "smart_journeys",
        "derivation_runs")) { _connection ->
      readObservedMembership(_sql, _connection)
    }
  }

  /**
   * Maps rows exactly as readMembership does; only the SQL handed in differs. It runs once per
   * Flow emission and closes its statement before returning.
   */
  private
      fun readObservedMembership(sql: String, connection: SQLiteConnection):
      List<SmartJourneyMembershipEntity> {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
      val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
      val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
      val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
      val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
      val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
      val _result: MutableList<SmartJourneyMembershipEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SmartJourneyMembershipEntity
        val _tmpRunId: String
        _tmpRunId = _stmt.getText(_columnIndexOfRunId)
        val _tmpSmartJourneyId: String
        _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
        val _tmpDerivedEntryId: String
        _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
        val _tmpEntryType: String
        _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
        val _tmpSequenceIndex: Int
        _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
        _item =
            SmartJourneyMembershipEntity(_tmpRunId,_tmpSmartJourneyId,_tmpDerivedEntryId,_tmpEntryType,_tmpSequenceIndex)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Picks the newest COMPLETE, PUBLISHED run that applies to a window: any FULL_HISTORY run, or a
   * MILEAGE_WINDOW run whose bounds equal the arguments exactly. A window run for [1000,2000) does
   * not match a request for [1000,3000), even though they overlap. Newest means highest
   * publishedAtEpochMillis, then highest runId. LIMIT 1 keeps a single row, and null means no run
   * applies.
   */
  public override suspend fun latestApplicablePublishedRun(startEpochMillis: Long,
      endExclusiveEpochMillis: Long): DerivationRunEntity? {
    // This raw string is not trimmed. Its leading newline and indentation are whitespace to
    // SQLite, so the two '?' are still parameters 1 and 2, in the order the scope bounds appear.
    val _sql: String = """
        SELECT * FROM derivation_runs
        WHERE status = 'COMPLETE'
          AND publicationState = 'PUBLISHED'
          AND (
              scopeKind = 'FULL_HISTORY'
              OR (
                  scopeKind = 'MILEAGE_WINDOW'
                  AND scopeStartEpochMillis = ?
                  AND scopeEndExclusiveEpochMillis = ?
              )
          )
        ORDER BY publishedAtEpochMillis DESC, runId DESC
        LIMIT 1
        """
    // The query runs read-only and outside a transaction. The helper binds startEpochMillis to
    // parameter 1 and endExclusiveEpochMillis to parameter 2 before the single step.
    return performSuspending(__db, true, false) { _connection ->
      readLatestApplicablePublishedRun(_sql, startEpochMillis, endExclusiveEpochMillis, _connection)
    }
  }

  // Maps the first row of the latest-applicable-published-run query, or returns null when there is none.
  private fun readLatestApplicablePublishedRun(
    _sql: String,
    startEpochMillis: Long,
    endExclusiveEpochMillis: Long,
    _connection: SQLiteConnection,
  ): DerivationRunEntity? = readFirstDerivationRun(_sql, _connection) { _stmt ->
    _stmt.bindLong(1, startEpochMillis)
    // The FULL_HISTORY branch ignores both bound values, so a full-history run is returned for any
    // requested window, even one whose start is not below its end.
    _stmt.bindLong(2, endExclusiveEpochMillis)
  }

  /**
   * Reads journeys of a single run, whatever its status or publication state, whose start falls in
   * [startEpochMillis, endExclusiveEpochMillis). The current-run predicate is not applied here, so
   * the caller picks the run, for example with latestApplicablePublishedRun.
   */
  public override suspend fun smartJourneysForRunWindow(
    runId: String,
    startEpochMillis: Long,
    endExclusiveEpochMillis: Long,
  ): List<SmartJourneyEntity> {
    // trimMargin strips the '|' margins, leaving three placeholders in this order: runId, then the
    // inclusive start, then the exclusive end.
    val _sql: String = """
        |
        |        SELECT * FROM smart_journeys
        |        WHERE runId = ?
        |          AND startTimeEpochMillis >= ?
        |          AND startTimeEpochMillis < ?
        |        ORDER BY startTimeEpochMillis, smartJourneyId
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // runId is bound as text to placeholder 1, and the two bounds follow as Longs at 2 and 3,
        // matching their order in the WHERE clause.
        _stmt.bindText(_argIndex, runId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfSmartJourneyId: Int = getColumnIndexOrThrow(_stmt, "smartJourneyId")
        val _columnIndexOfSourceFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "sourceFingerprint")
        val _columnIndexOfActivityReportingDate: Int = getColumnIndexOrThrow(_stmt,
            "activityReportingDate")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endTimeEpochMillis")
        val _columnIndexOfSourceTravelIds: Int = getColumnIndexOrThrow(_stmt, "sourceTravelIds")
        val _columnIndexOfSourceStopIds: Int = getColumnIndexOrThrow(_stmt, "sourceStopIds")
        val _columnIndexOfSourceRawEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceRawEventIds")
        val _columnIndexOfLegCount: Int = getColumnIndexOrThrow(_stmt, "legCount")
        val _columnIndexOfIntermediateStopCount: Int = getColumnIndexOrThrow(_stmt,
            "intermediateStopCount")
        val _columnIndexOfStartLocationKey: Int = getColumnIndexOrThrow(_stmt, "startLocationKey")
        val _columnIndexOfStartLocationState: Int = getColumnIndexOrThrow(_stmt,
            "startLocationState")
        val _columnIndexOfStartLocationName: Int = getColumnIndexOrThrow(_stmt, "startLocationName")
        val _columnIndexOfFinalLocationKey: Int = getColumnIndexOrThrow(_stmt, "finalLocationKey")
        val _columnIndexOfFinalLocationState: Int = getColumnIndexOrThrow(_stmt,
            "finalLocationState")
        val _columnIndexOfFinalLocationName: Int = getColumnIndexOrThrow(_stmt, "finalLocationName")
        val _columnIndexOfIntermediateLocationEvidence: Int = getColumnIndexOrThrow(_stmt,
            "intermediateLocationEvidence")
        val _columnIndexOfWorkLocationPoints: Int = getColumnIndexOrThrow(_stmt, "workLocationPoints")
        val _columnIndexOfWorkTimePoints: Int = getColumnIndexOrThrow(_stmt, "workTimePoints")
        val _columnIndexOfPersonalPoints: Int = getColumnIndexOrThrow(_stmt, "personalPoints")
        val _columnIndexOfAssessment: Int = getColumnIndexOrThrow(_stmt, "assessment")
        val _columnIndexOfAssessmentRuleId: Int = getColumnIndexOrThrow(_stmt, "assessmentRuleId")
        val _columnIndexOfAssessmentReason: Int = getColumnIndexOrThrow(_stmt, "assessmentReason")
        val _columnIndexOfTimingContext: Int = getColumnIndexOrThrow(_stmt, "timingContext")
        val _columnIndexOfOutOfHoursEvidenceLabel: Int = getColumnIndexOrThrow(_stmt,
            "outOfHoursEvidenceLabel")
        val _columnIndexOfGateEvidence: Int = getColumnIndexOrThrow(_stmt, "gateEvidence")
        val _columnIndexOfGateEvidenceQuality: Int = getColumnIndexOrThrow(_stmt,
            "gateEvidenceQuality")
        val _columnIndexOfIndependentWorkAnchor: Int = getColumnIndexOrThrow(_stmt,
            "independentWorkAnchor")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfLocationPackageIds: Int = getColumnIndexOrThrow(_stmt,
            "locationPackageIds")
        val _columnIndexOfLocationPackageHashes: Int = getColumnIndexOrThrow(_stmt,
            "locationPackageHashes")
        val _columnIndexOfMatchedLocationTypes: Int = getColumnIndexOrThrow(_stmt,
            "matchedLocationTypes")
        val _columnIndexOfMatchedEvidenceClasses: Int = getColumnIndexOrThrow(_stmt,
            "matchedEvidenceClasses")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        // Rows arrive ordered by start time and then smartJourneyId, and the list keeps that
        // order.
        val _result: MutableList<SmartJourneyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SmartJourneyEntity
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpSmartJourneyId: String
          _tmpSmartJourneyId = _stmt.getText(_columnIndexOfSmartJourneyId)
          val _tmpSourceFingerprint: String
          _tmpSourceFingerprint = _stmt.getText(_columnIndexOfSourceFingerprint)
          val _tmpActivityReportingDate: String
          _tmpActivityReportingDate = _stmt.getText(_columnIndexOfActivityReportingDate)
          val _tmpStartTimeEpochMillis: Long
          _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
          val _tmpEndTimeEpochMillis: Long
          _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
          val _tmpSourceTravelIds: String
          _tmpSourceTravelIds = _stmt.getText(_columnIndexOfSourceTravelIds)
          val _tmpSourceStopIds: String
          _tmpSourceStopIds = _stmt.getText(_columnIndexOfSourceStopIds)
          val _tmpSourceRawEventIds: String
          _tmpSourceRawEventIds = _stmt.getText(_columnIndexOfSourceRawEventIds)
          val _tmpLegCount: Int
          _tmpLegCount = _stmt.getLong(_columnIndexOfLegCount).toInt()
          val _tmpIntermediateStopCount: Int
          _tmpIntermediateStopCount = _stmt.getLong(_columnIndexOfIntermediateStopCount).toInt()
          val _tmpStartLocationKey: String?
          if (_stmt.isNull(_columnIndexOfStartLocationKey)) {
            _tmpStartLocationKey = null
          } else {
            _tmpStartLocationKey = _stmt.getText(_columnIndexOfStartLocationKey)
          }
          val _tmpStartLocationState: String
          _tmpStartLocationState = _stmt.getText(_columnIndexOfStartLocationState)
          val _tmpStartLocationName: String?
          if (_stmt.isNull(_columnIndexOfStartLocationName)) {
            _tmpStartLocationName = null
          } else {
            _tmpStartLocationName = _stmt.getText(_columnIndexOfStartLocationName)
          }
          val _tmpFinalLocationKey: String?
          if (_stmt.isNull(_columnIndexOfFinalLocationKey)) {
            _tmpFinalLocationKey = null
          } else {
            _tmpFinalLocationKey = _stmt.getText(_columnIndexOfFinalLocationKey)
          }
          val _tmpFinalLocationState: String
          _tmpFinalLocationState = _stmt.getText(_columnIndexOfFinalLocationState)
          val _tmpFinalLocationName: String?
          if (_stmt.isNull(_columnIndexOfFinalLocationName)) {
            _tmpFinalLocationName = null
          } else {
            _tmpFinalLocationName = _stmt.getText(_columnIndexOfFinalLocationName)
          }
          val _tmpIntermediateLocationEvidence: String
          _tmpIntermediateLocationEvidence = _stmt.getText(_columnIndexOfIntermediateLocationEvidence)
          val _tmpWorkLocationPoints: Int
          _tmpWorkLocationPoints = _stmt.getLong(_columnIndexOfWorkLocationPoints).toInt()
          val _tmpWorkTimePoints: Int
          _tmpWorkTimePoints = _stmt.getLong(_columnIndexOfWorkTimePoints).toInt()
          val _tmpPersonalPoints: Int
          _tmpPersonalPoints = _stmt.getLong(_columnIndexOfPersonalPoints).toInt()
          val _tmpAssessment: String
          _tmpAssessment = _stmt.getText(_columnIndexOfAssessment)
          val _tmpAssessmentRuleId: String
          _tmpAssessmentRuleId = _stmt.getText(_columnIndexOfAssessmentRuleId)
          val _tmpAssessmentReason: String
          _tmpAssessmentReason = _stmt.getText(_columnIndexOfAssessmentReason)
          val _tmpTimingContext: String
          _tmpTimingContext = _stmt.getText(_columnIndexOfTimingContext)
          val _tmpOutOfHoursEvidenceLabel: String?
          if (_stmt.isNull(_columnIndexOfOutOfHoursEvidenceLabel)) {
            _tmpOutOfHoursEvidenceLabel = null
          } else {
            _tmpOutOfHoursEvidenceLabel = _stmt.getText(_columnIndexOfOutOfHoursEvidenceLabel)
          }
          val _tmpGateEvidence: String?
          if (_stmt.isNull(_columnIndexOfGateEvidence)) {
            _tmpGateEvidence = null
          } else {
            _tmpGateEvidence = _stmt.getText(_columnIndexOfGateEvidence)
          }
          val _tmpGateEvidenceQuality: String?
          if (_stmt.isNull(_columnIndexOfGateEvidenceQuality)) {
            _tmpGateEvidenceQuality = null
          } else {
            _tmpGateEvidenceQuality = _stmt.getText(_columnIndexOfGateEvidenceQuality)
          }
          val _tmpIndependentWorkAnchor: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIndependentWorkAnchor).toInt()
          _tmpIndependentWorkAnchor = _tmp != 0
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpLocationPackageIds: String
          _tmpLocationPackageIds = _stmt.getText(_columnIndexOfLocationPackageIds)
          val _tmpLocationPackageHashes: String
          _tmpLocationPackageHashes = _stmt.getText(_columnIndexOfLocationPackageHashes)
          val _tmpMatchedLocationTypes: String
          _tmpMatchedLocationTypes = _stmt.getText(_columnIndexOfMatchedLocationTypes)
          val _tmpMatchedEvidenceClasses: String
          _tmpMatchedEvidenceClasses = _stmt.getText(_columnIndexOfMatchedEvidenceClasses)
          val _tmpDerivedAtEpochMillis: Long
          _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
          _item = SmartJourneyEntity(_tmpRunId,_tmpSmartJourneyId,_tmpSourceFingerprint,_tmpActivityReportingDate,_tmpStartTimeEpochMillis,_tmpEndTimeEpochMillis,_tmpSourceTravelIds,_tmpSourceStopIds,_tmpSourceRawEventIds,_tmpLegCount,_tmpIntermediateStopCount,_tmpStartLocationKey,_tmpStartLocationState,_tmpStartLocationName,_tmpFinalLocationKey,_tmpFinalLocationState,_tmpFinalLocationName,_tmpIntermediateLocationEvidence,_tmpWorkLocationPoints,_tmpWorkTimePoints,_tmpPersonalPoints,_tmpAssessment,_tmpAssessmentRuleId,_tmpAssessmentReason,_tmpTimingContext,_tmpOutOfHoursEvidenceLabel,_tmpGateEvidence,_tmpGateEvidenceQuality,_tmpIndependentWorkAnchor,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpLocationPackageIds,_tmpLocationPackageHashes,_tmpMatchedLocationTypes,_tmpMatchedEvidenceClasses,_tmpDerivedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one PublishedJourneyMember per membership row of journeys in the given run whose start
   * lies in [start, end). Each carries the linked travel stop entry when one exists. The journey's
   * start decides inclusion, so a member entry that starts after end is still returned when its
   * journey began inside the window. Rows are ordered by journey id, then sequenceIndex.
   */
  public override suspend fun membersForRunWindow(
    runId: String,
    start: Long,
    end: Long,
  ): List<PublishedJourneyMember> {
    // entry.* supplies the TravelStopEntryEntity columns. The membership columns are renamed to
    // parentJourneyId and memberEntryId because entry.* already has a derivedEntryId, and a
    // repeated name would leave getColumnIndexOrThrow finding only one of them. sequenceIndex
    // keeps its name because the entity's columns have none by that name.
    val _sql: String =
        """
        |
        |        SELECT entry.*, member.smartJourneyId AS parentJourneyId, member.derivedEntryId AS memberEntryId, member.sequenceIndex
        |        FROM smart_journeys journey
        |        JOIN smart_journey_membership member
        |          ON member.runId = journey.runId AND member.smartJourneyId = journey.smartJourneyId
        |        LEFT JOIN travel_stop_entries entry
        |          ON entry.runId = member.runId AND entry.derivedEntryId = member.derivedEntryId
        |        WHERE journey.runId = ? AND journey.startTimeEpochMillis >= ? AND journey.startTimeEpochMillis < ?
        |        ORDER BY member.smartJourneyId, member.sequenceIndex
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder 1 takes the runId and 2 and 3 take the window bounds. All three filter the
        // journey table, not the entries.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, runId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, start)
        _argIndex = 3
        _stmt.bindLong(_argIndex, end)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfDerivedEntryId: Int = getColumnIndexOrThrow(_stmt, "derivedEntryId")
        val _columnIndexOfEntryType: Int = getColumnIndexOrThrow(_stmt, "entryType")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfStartEventId: Int = getColumnIndexOrThrow(_stmt, "startEventId")
        val _columnIndexOfEndEventId: Int = getColumnIndexOrThrow(_stmt, "endEventId")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfStartTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startTimeEpochMillis")
        val _columnIndexOfEndTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endTimeEpochMillis")
        val _columnIndexOfDurationMillis: Int = getColumnIndexOrThrow(_stmt, "durationMillis")
        val _columnIndexOfDiagnosticNote: Int = getColumnIndexOrThrow(_stmt, "diagnosticNote")
        val _columnIndexOfStartGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLatitude")
        val _columnIndexOfStartGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "startGpsLongitude")
        val _columnIndexOfStartGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "startGpsAccuracyMeters")
        val _columnIndexOfStartGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsFixTimeEpochMillis")
        val _columnIndexOfStartGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startGpsCapturedTimeEpochMillis")
        val _columnIndexOfStartGpsQuality: Int = getColumnIndexOrThrow(_stmt, "startGpsQuality")
        val _columnIndexOfStartPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "startPrimaryLocationKey")
        val _columnIndexOfStartLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "startLocationProvenance")
        val _columnIndexOfEndGpsLatitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLatitude")
        val _columnIndexOfEndGpsLongitude: Int = getColumnIndexOrThrow(_stmt, "endGpsLongitude")
        val _columnIndexOfEndGpsAccuracyMeters: Int = getColumnIndexOrThrow(_stmt,
            "endGpsAccuracyMeters")
        val _columnIndexOfEndGpsFixTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsFixTimeEpochMillis")
        val _columnIndexOfEndGpsCapturedTimeEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "endGpsCapturedTimeEpochMillis")
        val _columnIndexOfEndGpsQuality: Int = getColumnIndexOrThrow(_stmt, "endGpsQuality")
        val _columnIndexOfEndPrimaryLocationKey: Int = getColumnIndexOrThrow(_stmt,
            "endPrimaryLocationKey")
        val _columnIndexOfEndLocationProvenance: Int = getColumnIndexOrThrow(_stmt,
            "endLocationProvenance")
        val _columnIndexOfDerivationVersion: Int = getColumnIndexOrThrow(_stmt, "derivationVersion")
        val _columnIndexOfDerivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "derivedAtEpochMillis")
        // These three indexes read membership values. Membership is joined to journeys with an
        // inner JOIN, so every returned row has them even when the entry side is empty.
        val _columnIndexOfParentJourneyId: Int = getColumnIndexOrThrow(_stmt, "parentJourneyId")
        val _columnIndexOfMemberEntryId: Int = getColumnIndexOrThrow(_stmt, "memberEntryId")
        val _columnIndexOfSequenceIndex: Int = getColumnIndexOrThrow(_stmt, "sequenceIndex")
        val _result: MutableList<PublishedJourneyMember> = mutableListOf()
        while (_stmt.step()) {
          val _item: PublishedJourneyMember
          val _tmpParentJourneyId: String
          _tmpParentJourneyId = _stmt.getText(_columnIndexOfParentJourneyId)
          val _tmpMemberEntryId: String
          _tmpMemberEntryId = _stmt.getText(_columnIndexOfMemberEntryId)
          val _tmpSequenceIndex: Int
          _tmpSequenceIndex = _stmt.getLong(_columnIndexOfSequenceIndex).toInt()
          // The entry is treated as missing only when every entry column is NULL, which is what
          // the LEFT JOIN produces when no travel_stop_entries row has the member's runId and
          // derivedEntryId. A matched row satisfies the join on entry.runId and
          // entry.derivedEntryId, so those two are never NULL, and any partly null row is mapped
          // as a real entry.
          val _tmpEntry: TravelStopEntryEntity?
          if (_stmt.isNull(_columnIndexOfRunId)
              && _stmt.isNull(_columnIndexOfDerivedEntryId)
              && _stmt.isNull(_columnIndexOfEntryType)
              && _stmt.isNull(_columnIndexOfStatus)
              && _stmt.isNull(_columnIndexOfStartEventId)
              && _stmt.isNull(_columnIndexOfEndEventId)
              && _stmt.isNull(_columnIndexOfSourceEventIds)
              && _stmt.isNull(_columnIndexOfStartTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfDurationMillis)
              && _stmt.isNull(_columnIndexOfDiagnosticNote)
              && _stmt.isNull(_columnIndexOfStartGpsLatitude)
              && _stmt.isNull(_columnIndexOfStartGpsLongitude)
              && _stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)
              && _stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfStartGpsQuality)
              && _stmt.isNull(_columnIndexOfStartPrimaryLocationKey)
              && _stmt.isNull(_columnIndexOfStartLocationProvenance)
              && _stmt.isNull(_columnIndexOfEndGpsLatitude)
              && _stmt.isNull(_columnIndexOfEndGpsLongitude)
              && _stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)
              && _stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)
              && _stmt.isNull(_columnIndexOfEndGpsQuality)
              && _stmt.isNull(_columnIndexOfEndPrimaryLocationKey)
              && _stmt.isNull(_columnIndexOfEndLocationProvenance)
              && _stmt.isNull(_columnIndexOfDerivationVersion)
              && _stmt.isNull(_columnIndexOfDerivedAtEpochMillis)) {
            // A member with a null entry still carries its parent journey, its member entry id and
            // its sequence, so callers can see that a member refers to an entry that is absent.
            _tmpEntry = null
          } else {
            val _tmpRunId: String
            _tmpRunId = _stmt.getText(_columnIndexOfRunId)
            val _tmpDerivedEntryId: String
            _tmpDerivedEntryId = _stmt.getText(_columnIndexOfDerivedEntryId)
            val _tmpEntryType: String
            _tmpEntryType = _stmt.getText(_columnIndexOfEntryType)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpStartEventId: String?
            if (_stmt.isNull(_columnIndexOfStartEventId)) {
              _tmpStartEventId = null
            } else {
              _tmpStartEventId = _stmt.getText(_columnIndexOfStartEventId)
            }
            val _tmpEndEventId: String?
            if (_stmt.isNull(_columnIndexOfEndEventId)) {
              _tmpEndEventId = null
            } else {
              _tmpEndEventId = _stmt.getText(_columnIndexOfEndEventId)
            }
            val _tmpSourceEventIds: String
            _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
            val _tmpStartTimeEpochMillis: Long
            _tmpStartTimeEpochMillis = _stmt.getLong(_columnIndexOfStartTimeEpochMillis)
            val _tmpEndTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndTimeEpochMillis)) {
              _tmpEndTimeEpochMillis = null
            } else {
              _tmpEndTimeEpochMillis = _stmt.getLong(_columnIndexOfEndTimeEpochMillis)
            }
            val _tmpDurationMillis: Long?
            if (_stmt.isNull(_columnIndexOfDurationMillis)) {
              _tmpDurationMillis = null
            } else {
              _tmpDurationMillis = _stmt.getLong(_columnIndexOfDurationMillis)
            }
            val _tmpDiagnosticNote: String?
            if (_stmt.isNull(_columnIndexOfDiagnosticNote)) {
              _tmpDiagnosticNote = null
            } else {
              _tmpDiagnosticNote = _stmt.getText(_columnIndexOfDiagnosticNote)
            }
            val _tmpStartGpsLatitude: Double?
            if (_stmt.isNull(_columnIndexOfStartGpsLatitude)) {
              _tmpStartGpsLatitude = null
            } else {
              _tmpStartGpsLatitude = _stmt.getDouble(_columnIndexOfStartGpsLatitude)
            }
            val _tmpStartGpsLongitude: Double?
            if (_stmt.isNull(_columnIndexOfStartGpsLongitude)) {
              _tmpStartGpsLongitude = null
            } else {
              _tmpStartGpsLongitude = _stmt.getDouble(_columnIndexOfStartGpsLongitude)
            }
            val _tmpStartGpsAccuracyMeters: Float?
            if (_stmt.isNull(_columnIndexOfStartGpsAccuracyMeters)) {
              _tmpStartGpsAccuracyMeters = null
            } else {
              _tmpStartGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfStartGpsAccuracyMeters).toFloat()
            }
            val _tmpStartGpsFixTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfStartGpsFixTimeEpochMillis)) {
              _tmpStartGpsFixTimeEpochMillis = null
            } else {
              _tmpStartGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsFixTimeEpochMillis)
            }
            val _tmpStartGpsCapturedTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfStartGpsCapturedTimeEpochMillis)) {
              _tmpStartGpsCapturedTimeEpochMillis = null
            } else {
              _tmpStartGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfStartGpsCapturedTimeEpochMillis)
            }
            val _tmpStartGpsQuality: String
            _tmpStartGpsQuality = _stmt.getText(_columnIndexOfStartGpsQuality)
            val _tmpStartPrimaryLocationKey: String?
            if (_stmt.isNull(_columnIndexOfStartPrimaryLocationKey)) {
              _tmpStartPrimaryLocationKey = null
            } else {
              _tmpStartPrimaryLocationKey = _stmt.getText(_columnIndexOfStartPrimaryLocationKey)
            }
            val _tmpStartLocationProvenance: String
            _tmpStartLocationProvenance = _stmt.getText(_columnIndexOfStartLocationProvenance)
            val _tmpEndGpsLatitude: Double?
            if (_stmt.isNull(_columnIndexOfEndGpsLatitude)) {
              _tmpEndGpsLatitude = null
            } else {
              _tmpEndGpsLatitude = _stmt.getDouble(_columnIndexOfEndGpsLatitude)
            }
            val _tmpEndGpsLongitude: Double?
            if (_stmt.isNull(_columnIndexOfEndGpsLongitude)) {
              _tmpEndGpsLongitude = null
            } else {
              _tmpEndGpsLongitude = _stmt.getDouble(_columnIndexOfEndGpsLongitude)
            }
            val _tmpEndGpsAccuracyMeters: Float?
            if (_stmt.isNull(_columnIndexOfEndGpsAccuracyMeters)) {
              _tmpEndGpsAccuracyMeters = null
            } else {
              _tmpEndGpsAccuracyMeters = _stmt.getDouble(_columnIndexOfEndGpsAccuracyMeters).toFloat()
            }
            val _tmpEndGpsFixTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndGpsFixTimeEpochMillis)) {
              _tmpEndGpsFixTimeEpochMillis = null
            } else {
              _tmpEndGpsFixTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsFixTimeEpochMillis)
            }
            val _tmpEndGpsCapturedTimeEpochMillis: Long?
            if (_stmt.isNull(_columnIndexOfEndGpsCapturedTimeEpochMillis)) {
              _tmpEndGpsCapturedTimeEpochMillis = null
            } else {
              _tmpEndGpsCapturedTimeEpochMillis = _stmt.getLong(_columnIndexOfEndGpsCapturedTimeEpochMillis)
            }
            val _tmpEndGpsQuality: String
            _tmpEndGpsQuality = _stmt.getText(_columnIndexOfEndGpsQuality)
            val _tmpEndPrimaryLocationKey: String?
            if (_stmt.isNull(_columnIndexOfEndPrimaryLocationKey)) {
              _tmpEndPrimaryLocationKey = null
            } else {
              _tmpEndPrimaryLocationKey = _stmt.getText(_columnIndexOfEndPrimaryLocationKey)
            }
            val _tmpEndLocationProvenance: String
            _tmpEndLocationProvenance = _stmt.getText(_columnIndexOfEndLocationProvenance)
            val _tmpDerivationVersion: Int
            _tmpDerivationVersion = _stmt.getLong(_columnIndexOfDerivationVersion).toInt()
            val _tmpDerivedAtEpochMillis: Long
            _tmpDerivedAtEpochMillis = _stmt.getLong(_columnIndexOfDerivedAtEpochMillis)
            // Named arguments tie each value to its parameter, so reordering
            // TravelStopEntryEntity's parameters would not misplace values here as it would in the
            // positional calls elsewhere.
            _tmpEntry =
                TravelStopEntryEntity(runId = _tmpRunId,derivedEntryId = _tmpDerivedEntryId,entryType = _tmpEntryType,status = _tmpStatus,startEventId = _tmpStartEventId,endEventId = _tmpEndEventId,sourceEventIds = _tmpSourceEventIds,startTimeEpochMillis = _tmpStartTimeEpochMillis,endTimeEpochMillis = _tmpEndTimeEpochMillis,durationMillis = _tmpDurationMillis,diagnosticNote = _tmpDiagnosticNote,startGpsLatitude = _tmpStartGpsLatitude,startGpsLongitude = _tmpStartGpsLongitude,startGpsAccuracyMeters = _tmpStartGpsAccuracyMeters,startGpsFixTimeEpochMillis = _tmpStartGpsFixTimeEpochMillis,startGpsCapturedTimeEpochMillis = _tmpStartGpsCapturedTimeEpochMillis,startGpsQuality = _tmpStartGpsQuality,startPrimaryLocationKey = _tmpStartPrimaryLocationKey,startLocationProvenance = _tmpStartLocationProvenance,endGpsLatitude = _tmpEndGpsLatitude,endGpsLongitude = _tmpEndGpsLongitude,endGpsAccuracyMeters = _tmpEndGpsAccuracyMeters,endGpsFixTimeEpochMillis = _tmpEndGpsFixTimeEpochMillis,endGpsCapturedTimeEpochMillis = _tmpEndGpsCapturedTimeEpochMillis,endGpsQuality = _tmpEndGpsQuality,endPrimaryLocationKey = _tmpEndPrimaryLocationKey,endLocationProvenance = _tmpEndLocationProvenance,derivationVersion = _tmpDerivationVersion,derivedAtEpochMillis = _tmpDerivedAtEpochMillis)
          }
          // The entry is wrapped with the membership values read before the null check, so the
          // alias columns are read once per row whichever branch ran.
          _item =
              PublishedJourneyMember(entry = _tmpEntry,parentJourneyId = _tmpParentJourneyId,memberEntryId = _tmpMemberEntryId,sequenceIndex = _tmpSequenceIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits whether the newest COMPLETE, PUBLISHED run is stale, choosing it by
   * publishedAtEpochMillis and then runId, both descending. COALESCE turns the no-such-run case
   * into 0, so the Flow emits false until some run is published. Staleness of older, unpublished
   * or superseded runs never affects the value.
   */
  public override fun observeStaleness(): Flow<Boolean> {
    val _sql: String =
        """
        |
        |        SELECT COALESCE((
        |            SELECT isStale FROM derivation_runs WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
        |            ORDER BY publishedAtEpochMillis DESC, runId DESC LIMIT 1
        |        ), 0)
        |    
        """.trimMargin()
    // Only derivation_runs is watched, because the query reads no other table. Publishing,
    // superseding or marking a run stale each trigger a fresh value.
    return createFlow(__db, false, arrayOf("derivation_runs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        // The scalar SELECT always yields exactly one row because of COALESCE, so this step finds
        // a row. The else branch maps the no-row case to false as well.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the single unnamed result of the SELECT, so it is read by position rather
          // than by name. A stored 1 gives true; 0 and a NULL isStale, which COALESCE turns into
          // 0, give false.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest run that is both COMPLETE and PUBLISHED, using the same
   * publishedAtEpochMillis-then-runId order as observeStaleness, with no scope filter. Unlike
   * latestApplicablePublishedRun, it can return a MILEAGE_WINDOW run for any window. It returns
   * null when no run is both COMPLETE and PUBLISHED.
   */
  public override suspend fun latestCompleteRun(): DerivationRunEntity? {
    val _sql: String =
        """
        |
        |        SELECT * FROM derivation_runs
        |        WHERE status = 'COMPLETE' AND publicationState = 'PUBLISHED'
        |        ORDER BY publishedAtEpochMillis DESC, runId DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // No bind lambda is passed, so readFirstDerivationRun's empty default runs, and the SQL, which
    // has no placeholders, executes as written.
    return performSuspending(__db, true, false) { _connection ->
      readFirstDerivationRun(_sql, _connection)
    }
  }

  /**
   * Records the end of a run that is still unpublished: it sets status, completion time and error
   * message, and returns the number of rows changed. Because of the publicationState guard,
   * calling it for a PUBLISHED or SUPERSEDED run, or for an unknown runId, changes nothing and
   * returns 0, so the caller can tell whether the run was updated.
   */
  public override suspend fun finishRun(
    runId: String,
    status: String,
    completedAtEpochMillis: Long,
    errorMessage: String?,
  ): Int {
    // Placeholders in text order are status, completedAtEpochMillis, errorMessage, then the WHERE
    // runId, and the bindings below follow that same order.
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET status = ?,
            |            completedAtEpochMillis = ?,
            |            errorMessage = ?
            |        WHERE runId = ? AND publicationState = 'UNPUBLISHED'
            |        
            """.trimMargin()
    // Runs in a write transaction. step() executes the UPDATE once, and getTotalChangedRows then
    // asks the same connection how many rows that statement changed, so the count belongs to this
    // UPDATE alone.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 3
        // A null errorMessage is bound as SQL NULL and clears any earlier message; a non-null one
        // replaces it. Either way the column is overwritten whenever the row matches.
        if (errorMessage == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, errorMessage)
        }
        _argIndex = 4
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        // The changed-row count is the block's last expression, so it becomes the method's return
        // value after the transaction commits.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets one run to COMPLETE and PUBLISHED in a single UPDATE, writes both timestamps and clears
   * errorMessage. Unlike finishRun, it does not check the current publicationState, so calling it
   * on a SUPERSEDED run publishes that run again. Other published runs are left untouched, so
   * retiring earlier publications is left to the supersede methods. It returns the number of rows
   * changed, 0 for an unknown runId.
   */
  public override suspend fun publishRun(runId: String, completedAtEpochMillis: Long): Int {
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET status = 'COMPLETE',
            |            completedAtEpochMillis = ?,
            |            publicationState = 'PUBLISHED',
            |            publishedAtEpochMillis = ?,
            |            errorMessage = NULL
            |        WHERE runId = ?
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 2
        // The publication time is the same as the completion time.
        _stmt.bindLong(_argIndex, completedAtEpochMillis)
        _argIndex = 3
        // runId fills the third placeholder, in the WHERE clause, after the two timestamp bindings
        // for the SET clause.
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every PUBLISHED run, whatever its scope, to SUPERSEDED in one statement and returns how
   * many changed. Until another run is published, the current-output queries return nothing and
   * observeStaleness emits false.
   */
  public override suspend fun supersedeAllPublishedRuns(): Int {
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET publicationState = 'SUPERSEDED'
            |        WHERE publicationState = 'PUBLISHED'
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The UPDATE has no placeholders, so the statement is stepped without any binding.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Supersedes only PUBLISHED MILEAGE_WINDOW runs whose bounds equal the arguments exactly.
   * FULL_HISTORY runs, and windows that merely overlap, such as [1000,3000) when [1000,2000) is
   * passed, stay PUBLISHED. It returns the number of runs changed.
   */
  public override suspend fun supersedePublishedWindow(startEpochMillis: Long,
      endExclusiveEpochMillis: Long): Int {
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET publicationState = 'SUPERSEDED'
            |        WHERE publicationState = 'PUBLISHED'
            |          AND scopeKind = 'MILEAGE_WINDOW'
            |          AND scopeStartEpochMillis = ?
            |          AND scopeEndExclusiveEpochMillis = ?
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // startEpochMillis goes to placeholder 1 and endExclusiveEpochMillis to 2, matching the
        // bound order used by latestApplicablePublishedRun for the same window.
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flags every COMPLETE run that is not yet stale, whatever its publication state, and stores
   * reason on each one. The isStale = 0 guard keeps the first reason on runs already stale and
   * limits the returned count to newly flagged runs. With three complete runs, one of them already
   * stale, the call returns 2.
   */
  public override suspend fun markCompletedRunsStale(reason: String): Int {
    val _sql: String = """
            |
            |        UPDATE derivation_runs
            |        SET isStale = 1, staleReason = ?
            |        WHERE status = 'COMPLETE' AND isStale = 0
            |        
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // reason fills the only placeholder, in the SET clause; the WHERE clause uses literals
        // only.
        _stmt.bindText(_argIndex, reason)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Single-run version of markCompletedRunsStale. It returns the number of rows changed, which is
   * 0 for an unknown runId, for a run that is not COMPLETE, and for a run already stale, so a
   * second call for the same run returns 0.
   */
  public override suspend fun markRunStale(runId: String, reason: String): Int {
    val _sql: String = """
            |
            |        UPDATE derivation_runs SET isStale = 1, staleReason = ?
            |        WHERE runId = ? AND status = 'COMPLETE' AND isStale = 0
            |    
            """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // reason is bound first because the SET clause's placeholder comes before the WHERE
        // clause's placeholder in the SQL text; runId follows at position 2.
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindText(_argIndex, runId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because no column in these entities goes through a type converter.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()

    // Maps the first row of a derivation_runs query, or returns null when there is none.
    private fun readFirstDerivationRun(_sql: String,
        _connection: SQLiteConnection, _bind: (SQLiteStatement) -> Unit = {}): DerivationRunEntity? {
      // Lives in the companion object and takes the connection as an argument, so it uses no DAO
      // state. _bind runs after prepare and before the first step, the only point at which
      // parameters can be bound. Callers pass a lambda to fill placeholders, or rely on the empty
      // default when the SQL has none.
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding comes before the column lookups. getColumnIndexOrThrow reads only result column
        // names, which binding does not change, but step() below must come after the binding.
        _bind(_stmt)
        val _columnIndexOfRunId: Int = getColumnIndexOrThrow(_stmt, "runId")
        val _columnIndexOfStartedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "startedAtEpochMillis")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRulesetId: Int = getColumnIndexOrThrow(_stmt, "rulesetId")
        val _columnIndexOfRulesetVersion: Int = getColumnIndexOrThrow(_stmt, "rulesetVersion")
        val _columnIndexOfConfigSnapshotHash: Int = getColumnIndexOrThrow(_stmt,
            "configSnapshotHash")
        val _columnIndexOfActivePackageSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "activePackageSnapshot")
        val _columnIndexOfPersonalDatasetSnapshot: Int = getColumnIndexOrThrow(_stmt,
            "personalDatasetSnapshot")
        val _columnIndexOfMatchingSnapshotFingerprint: Int = getColumnIndexOrThrow(_stmt,
            "matchingSnapshotFingerprint")
        val _columnIndexOfInputFingerprint: Int = getColumnIndexOrThrow(_stmt, "inputFingerprint")
        val _columnIndexOfScopeKind: Int = getColumnIndexOrThrow(_stmt, "scopeKind")
        val _columnIndexOfScopeStartEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeStartEpochMillis")
        val _columnIndexOfScopeEndExclusiveEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "scopeEndExclusiveEpochMillis")
        val _columnIndexOfPublicationState: Int = getColumnIndexOrThrow(_stmt, "publicationState")
        val _columnIndexOfPublishedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "publishedAtEpochMillis")
        val _columnIndexOfIsStale: Int = getColumnIndexOrThrow(_stmt, "isStale")
        val _columnIndexOfStaleReason: Int = getColumnIndexOrThrow(_stmt, "staleReason")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        // Only one step is taken. Callers rely on the ORDER BY and LIMIT 1 in their SQL to make
        // the first row the run they want.
        val _result: DerivationRunEntity?
        if (_stmt.step()) {
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          val _tmpCompletedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAtEpochMillis)) {
            _tmpCompletedAtEpochMillis = null
          } else {
            _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpRulesetId: String
          _tmpRulesetId = _stmt.getText(_columnIndexOfRulesetId)
          val _tmpRulesetVersion: Int
          _tmpRulesetVersion = _stmt.getLong(_columnIndexOfRulesetVersion).toInt()
          val _tmpConfigSnapshotHash: String
          _tmpConfigSnapshotHash = _stmt.getText(_columnIndexOfConfigSnapshotHash)
          val _tmpActivePackageSnapshot: String
          _tmpActivePackageSnapshot = _stmt.getText(_columnIndexOfActivePackageSnapshot)
          val _tmpPersonalDatasetSnapshot: String?
          if (_stmt.isNull(_columnIndexOfPersonalDatasetSnapshot)) {
            _tmpPersonalDatasetSnapshot = null
          } else {
            _tmpPersonalDatasetSnapshot = _stmt.getText(_columnIndexOfPersonalDatasetSnapshot)
          }
          val _tmpMatchingSnapshotFingerprint: String
          _tmpMatchingSnapshotFingerprint = _stmt.getText(_columnIndexOfMatchingSnapshotFingerprint)
          val _tmpInputFingerprint: String
          _tmpInputFingerprint = _stmt.getText(_columnIndexOfInputFingerprint)
          val _tmpScopeKind: String
          _tmpScopeKind = _stmt.getText(_columnIndexOfScopeKind)
          val _tmpScopeStartEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeStartEpochMillis)) {
            _tmpScopeStartEpochMillis = null
          } else {
            _tmpScopeStartEpochMillis = _stmt.getLong(_columnIndexOfScopeStartEpochMillis)
          }
          val _tmpScopeEndExclusiveEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfScopeEndExclusiveEpochMillis)) {
            _tmpScopeEndExclusiveEpochMillis = null
          } else {
            _tmpScopeEndExclusiveEpochMillis =
                _stmt.getLong(_columnIndexOfScopeEndExclusiveEpochMillis)
          }
          val _tmpPublicationState: String
          _tmpPublicationState = _stmt.getText(_columnIndexOfPublicationState)
          val _tmpPublishedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfPublishedAtEpochMillis)) {
            _tmpPublishedAtEpochMillis = null
          } else {
            _tmpPublishedAtEpochMillis = _stmt.getLong(_columnIndexOfPublishedAtEpochMillis)
          }
          val _tmpIsStale: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsStale).toInt()
          _tmpIsStale = _tmp != 0
          val _tmpStaleReason: String?
          if (_stmt.isNull(_columnIndexOfStaleReason)) {
            _tmpStaleReason = null
          } else {
            _tmpStaleReason = _stmt.getText(_columnIndexOfStaleReason)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          _result =
              DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
        } else {
          _result = null
        }
        // A return inside try still runs the finally block, so the statement is closed whether a
        // run or null is returned.
        return _result
      } finally {
        _stmt.close()
      }
    }
  }
}
