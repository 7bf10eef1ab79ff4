package uk.co.drameren.towertrailmc.data.activity

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ActivityDerivationDao_Impl(
  __db: RoomDatabase,
) : ActivityDerivationDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override fun observeRawTransitions(): Flow<List<RawActivityTransitionEntity>> {
    val _sql: String = "SELECT * FROM raw_activity_transitions ORDER BY eventTimeEpochMillis, eventId"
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
        _result
      } finally {
        _stmt.close()
      }
    }
  }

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

  public override suspend fun rawTransitionByIngestionIdentity(identity: String):
      RawActivityTransitionEntity? {
    val _sql: String = "SELECT * FROM raw_activity_transitions WHERE ingestionIdentity = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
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

  public override fun observeCurrentSmartJourneys(): Flow<List<SmartJourneyEntity>> {
    val _sql: String = "SELECT derived.* FROM smart_journeys derived \n    JOIN derivation_runs run ON run.runId = derived.runId\n    WHERE run.status = 'COMPLETE'\n      AND run.publicationState = 'PUBLISHED'\n      AND NOT EXISTS (\n          SELECT 1 FROM derivation_runs newer\n          WHERE newer.status = 'COMPLETE' AND newer.publicationState = 'PUBLISHED'\n            AND (newer.publishedAtEpochMillis > run.publishedAtEpochMillis OR\n                 (newer.publishedAtEpochMillis = run.publishedAtEpochMillis AND newer.runId > run.runId))\n            AND (newer.scopeKind = 'FULL_HISTORY' OR\n                 (newer.scopeKind = 'MILEAGE_WINDOW'\n                  AND derived.startTimeEpochMillis >= newer.scopeStartEpochMillis\n                  AND derived.startTimeEpochMillis < newer.scopeEndExclusiveEpochMillis))\n      )\n ORDER BY derived.startTimeEpochMillis, derived.smartJourneyId"
    return createFlow(__db, false, arrayOf("smart_journeys", "derivation_runs")) { _connection ->
      observeCurrentSmartJourneysConnection(_sql, _connection)
    }
  }

}
