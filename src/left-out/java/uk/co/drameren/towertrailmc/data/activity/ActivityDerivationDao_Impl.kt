// Left out of the build: two parts of ActivityDerivationDao_Impl from the first commit.
// 1. The inline insert adapters of the main piece. They target an older schema (derivationRunId,
//    ruleVersion, smart_journey_memberships, VisitId, ...) and two used other conflict modes than
//    the DAO declares; the built Impl uses the standalone *InsertAdapter classes in src/main instead.
// 2. The second latestApplicablePublishedRun of piece .9 (below the adapters). Its query looks for
//    scopeKind 'STORED_HISTORY', which no code writes, so it never finds the run the app publishes;
//    the built Impl keeps piece .8's query, and its row mapping is the companion's
//    __getLatestCompleteRun_1, which this one repeats.
// Fragments of the class body, not compilable alone.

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
   * Returns the newest published STORED_HISTORY run whose stored scope exactly equals the
   * requested window, or null if there is none.
   */
  public override suspend fun latestApplicablePublishedRun(
    startEpochMillis: Long,
    endExclusiveEpochMillis: Long,
  ): DerivationRunEntity? {
    // Both scope bounds use `=`, so a run covering a wider or shifted window never matches. A run
    // with NULL scope bounds never matches either, because a comparison with NULL is not true in
    // SQLite. In a DESC sort SQLite puts NULL publishedAtEpochMillis last, so a row with a
    // timestamp is preferred. LIMIT 1 keeps only the first row.
    val _sql: String = """
        |
        |        SELECT * FROM derivation_runs
        |        WHERE publicationState = 'PUBLISHED'
        |          AND matchingSnapshotFingerprint = ''
        |          AND scopeKind = 'STORED_HISTORY'
        |          AND scopeStartEpochMillis = ?
        |          AND scopeEndExclusiveEpochMillis = ?
        |        ORDER BY publishedAtEpochMillis DESC
        |        LIMIT 1
        |        
        """.trimMargin()
    // The flags ask Room for a read-only connection and no transaction, which is enough for a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based and follow the order of the `?` marks. The first is the
        // scope start and the second is the exclusive scope end.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusiveEpochMillis)
        // Columns are looked up by name, so the order of columns that `SELECT *` returns does not
        // matter. A renamed or dropped column throws here before any row is read.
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
        // No matching row leaves the statement without a first step, and the method returns null.
        val _result: DerivationRunEntity?
        if (_stmt.step()) {
          val _tmpRunId: String
          _tmpRunId = _stmt.getText(_columnIndexOfRunId)
          val _tmpStartedAtEpochMillis: Long
          _tmpStartedAtEpochMillis = _stmt.getLong(_columnIndexOfStartedAtEpochMillis)
          // Nullable columns are checked with isNull first, because getLong and getText cannot
          // tell NULL apart from a stored value. Without the check, a NULL completedAtEpochMillis
          // would come back as 0 instead of null.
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
          // The column is read as a 64-bit integer and narrowed with toInt(), which keeps only the
          // low 32 bits. For example, 4294967297 becomes 1.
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
          // Booleans are stored as integers. Any nonzero value reads as true, so both 1 and 2 give
          // isStale = true, and only 0 gives false.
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
          // The constructor arguments are positional and must stay in DerivationRunEntity's
          // declared parameter order. Two adjacent String or Long? fields swapped here would still
          // compile.
          _result = DerivationRunEntity(_tmpRunId,_tmpStartedAtEpochMillis,_tmpCompletedAtEpochMillis,_tmpStatus,_tmpRulesetId,_tmpRulesetVersion,_tmpConfigSnapshotHash,_tmpActivePackageSnapshot,_tmpPersonalDatasetSnapshot,_tmpMatchingSnapshotFingerprint,_tmpInputFingerprint,_tmpScopeKind,_tmpScopeStartEpochMillis,_tmpScopeEndExclusiveEpochMillis,_tmpPublicationState,_tmpPublishedAtEpochMillis,_tmpIsStale,_tmpStaleReason,_tmpErrorMessage)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released whether mapping finishes or
        // throws.
        _stmt.close()
      }
    }
  }
