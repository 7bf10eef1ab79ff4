/*
 * Rewrites every column of one `copied_journeys` row from a `CopiedJourneyEntity`, finding the row
 * by its `copiedJourneyId`. Room's `EntityDeleteOrUpdateAdapter` gets the SQL text from
 * `createQuery` and calls `bind` to fill the placeholders for each entity, so the placeholder
 * order in the query and the indexes used in `bind` must stay in step. The query has 105 SET
 * placeholders followed by one WHERE placeholder. Null properties are written as SQL NULL,
 * booleans as 0 or 1, and Int values are widened to Long. Four optional `EndpointDetails` groups
 * are each spread over 13 prefixed columns.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

/**
 * Holds no state of its own; all of its behaviour is the fixed query text plus the positional
 * binding of one entity's fields. Columns 1 to 53 come from scalar properties, and four
 * `EndpointDetails` groups of 13 columns each fill 54 to 105. That gives 53 + 4 × 13 = 105 SET
 * values, and index 106 is the WHERE key.
 */
internal class CopiedJourneyUpdateAdapter : EntityDeleteOrUpdateAdapter<CopiedJourneyEntity>() {
  /**
   * With `UPDATE OR ABORT`, a constraint violation makes SQLite stop this statement and undo only
   * its own changes. Earlier work in the same transaction is kept. If no row has the given id,
   * zero rows change and nothing is inserted. The SET list also assigns `copiedJourneyId`, bound
   * to the same value as the WHERE key, so the key is rewritten to itself. Adding or moving a
   * column here shifts the index of every later placeholder, and `bind` must then be renumbered to
   * match.
   */
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `copied_journeys` SET `copiedJourneyId` = ?,`mileageReportId` = ?,`sourceSmartJourneyId` = ?,`sourceFingerprint` = ?,`copyBatchId` = ?,`copiedAtEpochMillis` = ?,`reviewState` = ?,`note` = ?,`ignoreReason` = ?,`startTimeEpochMillis` = ?,`endTimeEpochMillis` = ?,`sourceTravelIds` = ?,`sourceStopIds` = ?,`sourceRawEventIds` = ?,`legCount` = ?,`intermediateStopCount` = ?,`startLocationKey` = ?,`startLocationState` = ?,`startLocationName` = ?,`finalLocationKey` = ?,`finalLocationState` = ?,`finalLocationName` = ?,`intermediateLocationEvidence` = ?,`workLocationPoints` = ?,`workTimePoints` = ?,`personalPoints` = ?,`assessment` = ?,`assessmentRuleId` = ?,`assessmentReason` = ?,`timingContext` = ?,`outOfHoursEvidenceLabel` = ?,`gateEvidence` = ?,`gateEvidenceQuality` = ?,`independentWorkAnchor` = ?,`activityRunId` = ?,`activityDerivedAtEpochMillis` = ?,`activityPublishedAtEpochMillis` = ?,`activityScopeKind` = ?,`activityScopeStartEpochMillis` = ?,`activityScopeEndExclusiveEpochMillis` = ?,`rulesetId` = ?,`rulesetVersion` = ?,`configSnapshotHash` = ?,`inputFingerprint` = ?,`matchingSnapshotFingerprint` = ?,`activePackageSnapshot` = ?,`personalDatasetSnapshot` = ?,`locationPackageIds` = ?,`locationPackageHashes` = ?,`matchedLocationTypes` = ?,`matchedEvidenceClasses` = ?,`revisionOfSnapshotId` = ?,`endpointDetailsFrozen` = ?,`startFrozen_name` = ?,`startFrozen_postcode` = ?,`startFrozen_latitude` = ?,`startFrozen_longitude` = ?,`startFrozen_locationType` = ?,`startFrozen_role` = ?,`startFrozen_gateRadiusMeters` = ?,`startFrozen_externalId` = ?,`startFrozen_stableKey` = ?,`startFrozen_ownership` = ?,`startFrozen_sourceVersion` = ?,`startFrozen_sourceHash` = ?,`startFrozen_sourceFlag` = ?,`endFrozen_name` = ?,`endFrozen_postcode` = ?,`endFrozen_latitude` = ?,`endFrozen_longitude` = ?,`endFrozen_locationType` = ?,`endFrozen_role` = ?,`endFrozen_gateRadiusMeters` = ?,`endFrozen_externalId` = ?,`endFrozen_stableKey` = ?,`endFrozen_ownership` = ?,`endFrozen_sourceVersion` = ?,`endFrozen_sourceHash` = ?,`endFrozen_sourceFlag` = ?,`startAnnotation_name` = ?,`startAnnotation_postcode` = ?,`startAnnotation_latitude` = ?,`startAnnotation_longitude` = ?,`startAnnotation_locationType` = ?,`startAnnotation_role` = ?,`startAnnotation_gateRadiusMeters` = ?,`startAnnotation_externalId` = ?,`startAnnotation_stableKey` = ?,`startAnnotation_ownership` = ?,`startAnnotation_sourceVersion` = ?,`startAnnotation_sourceHash` = ?,`startAnnotation_sourceFlag` = ?,`endAnnotation_name` = ?,`endAnnotation_postcode` = ?,`endAnnotation_latitude` = ?,`endAnnotation_longitude` = ?,`endAnnotation_locationType` = ?,`endAnnotation_role` = ?,`endAnnotation_gateRadiusMeters` = ?,`endAnnotation_externalId` = ?,`endAnnotation_stableKey` = ?,`endAnnotation_ownership` = ?,`endAnnotation_sourceVersion` = ?,`endAnnotation_sourceHash` = ?,`endAnnotation_sourceFlag` = ? WHERE `copiedJourneyId` = ?"

  /**
   * Walks the entity's properties in exactly the order of the SET list, binding 1-based
   * placeholder n for column n. Every index from 1 to 106 is bound on every path, including both
   * branches of each null check, so the statement's result depends only on this entity. A typo in
   * one index would silently write a value into a neighbouring column.
   */
  protected override fun bind(statement: SQLiteStatement, entity: CopiedJourneyEntity) {
    statement.bindText(1, entity.copiedJourneyId)
    statement.bindText(2, entity.mileageReportId)
    statement.bindText(3, entity.sourceSmartJourneyId)
    statement.bindText(4, entity.sourceFingerprint)
    statement.bindText(5, entity.copyBatchId)
    // Epoch-millisecond timestamps are bound unchanged as Long, with no time-zone or unit
    // conversion in this adapter.
    statement.bindLong(6, entity.copiedAtEpochMillis)
    statement.bindText(7, entity.reviewState)
    // This is the pattern used for each nullable column: null binds SQL NULL, otherwise the value
    // is bound. An empty string is still bound as text, not as NULL.
    val _tmpNote: String? = entity.note
    if (_tmpNote == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpNote)
    }
    val _tmpIgnoreReason: String? = entity.ignoreReason
    if (_tmpIgnoreReason == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpIgnoreReason)
    }
    // Start and end times are non-null Longs. Nothing here checks that the end comes after the
    // start.
    statement.bindLong(10, entity.startTimeEpochMillis)
    statement.bindLong(11, entity.endTimeEpochMillis)
    // The id list fields are already String on the entity and are bound as given. Any encoding of
    // multiple ids into one string is not done here.
    statement.bindText(12, entity.sourceTravelIds)
    statement.bindText(13, entity.sourceStopIds)
    statement.bindText(14, entity.sourceRawEventIds)
    // Int counts are widened with `toLong` because `SQLiteStatement` binds integers only as Long.
    // For example, a `legCount` of 3 binds as 3L.
    statement.bindLong(15, entity.legCount.toLong())
    statement.bindLong(16, entity.intermediateStopCount.toLong())
    val _tmpStartLocationKey: String? = entity.startLocationKey
    if (_tmpStartLocationKey == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpStartLocationKey)
    }
    // The location state is non-null even though the key and name on either side of it may be
    // null. So a row can record a state without naming a location.
    statement.bindText(18, entity.startLocationState)
    val _tmpStartLocationName: String? = entity.startLocationName
    if (_tmpStartLocationName == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpStartLocationName)
    }
    val _tmpFinalLocationKey: String? = entity.finalLocationKey
    if (_tmpFinalLocationKey == null) {
      statement.bindNull(20)
    } else {
      statement.bindText(20, _tmpFinalLocationKey)
    }
    // The final location uses the same three-column shape as the start location, at indexes 20 to
    // 22.
    statement.bindText(21, entity.finalLocationState)
    val _tmpFinalLocationName: String? = entity.finalLocationName
    if (_tmpFinalLocationName == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, _tmpFinalLocationName)
    }
    statement.bindText(23, entity.intermediateLocationEvidence)
    // The three point totals are Ints widened to Long, the same way as the counts above.
    statement.bindLong(24, entity.workLocationPoints.toLong())
    statement.bindLong(25, entity.workTimePoints.toLong())
    statement.bindLong(26, entity.personalPoints.toLong())
    // The assessment fields from 27 to 30 are non-null text and are bound directly.
    statement.bindText(27, entity.assessment)
    statement.bindText(28, entity.assessmentRuleId)
    statement.bindText(29, entity.assessmentReason)
    statement.bindText(30, entity.timingContext)
    val _tmpOutOfHoursEvidenceLabel: String? = entity.outOfHoursEvidenceLabel
    if (_tmpOutOfHoursEvidenceLabel == null) {
      statement.bindNull(31)
    } else {
      statement.bindText(31, _tmpOutOfHoursEvidenceLabel)
    }
    val _tmpGateEvidence: String? = entity.gateEvidence
    if (_tmpGateEvidence == null) {
      statement.bindNull(32)
    } else {
      statement.bindText(32, _tmpGateEvidence)
    }
    val _tmpGateEvidenceQuality: String? = entity.gateEvidenceQuality
    if (_tmpGateEvidenceQuality == null) {
      statement.bindNull(33)
    } else {
      statement.bindText(33, _tmpGateEvidenceQuality)
    }
    // SQLite has no boolean type, so the flag is bound as an integer. For example, true binds 1
    // and false binds 0.
    val _tmp: Int = if (entity.independentWorkAnchor) 1 else 0
    statement.bindLong(34, _tmp.toLong())
    statement.bindText(35, entity.activityRunId)
    statement.bindLong(36, entity.activityDerivedAtEpochMillis)
    statement.bindLong(37, entity.activityPublishedAtEpochMillis)
    statement.bindText(38, entity.activityScopeKind)
    // A null scope bound is stored as NULL rather than 0. This keeps "no bound" distinct from the
    // epoch instant 0.
    val _tmpActivityScopeStartEpochMillis: Long? = entity.activityScopeStartEpochMillis
    if (_tmpActivityScopeStartEpochMillis == null) {
      statement.bindNull(39)
    } else {
      statement.bindLong(39, _tmpActivityScopeStartEpochMillis)
    }
    // The scope end is a separate nullable Long. Either scope bound can be NULL while the other
    // holds a value.
    val _tmpActivityScopeEndExclusiveEpochMillis: Long? = entity.activityScopeEndExclusiveEpochMillis
    if (_tmpActivityScopeEndExclusiveEpochMillis == null) {
      statement.bindNull(40)
    } else {
      statement.bindLong(40, _tmpActivityScopeEndExclusiveEpochMillis)
    }
    statement.bindText(41, entity.rulesetId)
    // `rulesetVersion` is an Int widened to Long, bound next to the non-null ruleset and
    // fingerprint text fields.
    statement.bindLong(42, entity.rulesetVersion.toLong())
    statement.bindText(43, entity.configSnapshotHash)
    statement.bindText(44, entity.inputFingerprint)
    statement.bindText(45, entity.matchingSnapshotFingerprint)
    statement.bindText(46, entity.activePackageSnapshot)
    // Only the personal dataset snapshot is nullable among the snapshot fields. The active package
    // snapshot at 46 is always bound as text.
    val _tmpPersonalDatasetSnapshot: String? = entity.personalDatasetSnapshot
    if (_tmpPersonalDatasetSnapshot == null) {
      statement.bindNull(47)
    } else {
      statement.bindText(47, _tmpPersonalDatasetSnapshot)
    }
    statement.bindText(48, entity.locationPackageIds)
    statement.bindText(49, entity.locationPackageHashes)
    statement.bindText(50, entity.matchedLocationTypes)
    statement.bindText(51, entity.matchedEvidenceClasses)
    // The revision id is NULL when the entity's `revisionOfSnapshotId` is null.
    val _tmpRevisionOfSnapshotId: String? = entity.revisionOfSnapshotId
    if (_tmpRevisionOfSnapshotId == null) {
      statement.bindNull(52)
    } else {
      statement.bindText(52, _tmpRevisionOfSnapshotId)
    }
    // Stored as 0 or 1 like `independentWorkAnchor`. Whether the frozen groups below are filled is
    // not checked against this flag here.
    val _tmp_1: Int = if (entity.endpointDetailsFrozen) 1 else 0
    statement.bindLong(53, _tmp_1.toLong())
    // The start-frozen group fills columns 54 to 66 in this fixed field order: name, postcode,
    // latitude, longitude, locationType, role, gateRadiusMeters, externalId, stableKey, ownership,
    // sourceVersion, sourceHash, sourceFlag. When the group is present, each field still gets its
    // own null check.
    val _tmpStartFrozen: EndpointDetails? = entity.startFrozen
    if (_tmpStartFrozen != null) {
      val _tmpName: String? = _tmpStartFrozen.name
      if (_tmpName == null) {
        statement.bindNull(54)
      } else {
        statement.bindText(54, _tmpName)
      }
      val _tmpPostcode: String? = _tmpStartFrozen.postcode
      if (_tmpPostcode == null) {
        statement.bindNull(55)
      } else {
        statement.bindText(55, _tmpPostcode)
      }
      // Latitude and longitude are nullable Doubles bound with `bindDouble`. A present group can
      // therefore carry a name without coordinates.
      val _tmpLatitude: Double? = _tmpStartFrozen.latitude
      if (_tmpLatitude == null) {
        statement.bindNull(56)
      } else {
        statement.bindDouble(56, _tmpLatitude)
      }
      val _tmpLongitude: Double? = _tmpStartFrozen.longitude
      if (_tmpLongitude == null) {
        statement.bindNull(57)
      } else {
        statement.bindDouble(57, _tmpLongitude)
      }
      val _tmpLocationType: String? = _tmpStartFrozen.locationType
      if (_tmpLocationType == null) {
        statement.bindNull(58)
      } else {
        statement.bindText(58, _tmpLocationType)
      }
      val _tmpRole: String? = _tmpStartFrozen.role
      if (_tmpRole == null) {
        statement.bindNull(59)
      } else {
        statement.bindText(59, _tmpRole)
      }
      // The gate radius is an Int? widened to Long when present, so a radius of 150 binds 150L.
      val _tmpGateRadiusMeters: Int? = _tmpStartFrozen.gateRadiusMeters
      if (_tmpGateRadiusMeters == null) {
        statement.bindNull(60)
      } else {
        statement.bindLong(60, _tmpGateRadiusMeters.toLong())
      }
      val _tmpExternalId: String? = _tmpStartFrozen.externalId
      if (_tmpExternalId == null) {
        statement.bindNull(61)
      } else {
        statement.bindText(61, _tmpExternalId)
      }
      val _tmpStableKey: String? = _tmpStartFrozen.stableKey
      if (_tmpStableKey == null) {
        statement.bindNull(62)
      } else {
        statement.bindText(62, _tmpStableKey)
      }
      val _tmpOwnership: String? = _tmpStartFrozen.ownership
      if (_tmpOwnership == null) {
        statement.bindNull(63)
      } else {
        statement.bindText(63, _tmpOwnership)
      }
      val _tmpSourceVersion: String? = _tmpStartFrozen.sourceVersion
      if (_tmpSourceVersion == null) {
        statement.bindNull(64)
      } else {
        statement.bindText(64, _tmpSourceVersion)
      }
      val _tmpSourceHash: String? = _tmpStartFrozen.sourceHash
      if (_tmpSourceHash == null) {
        statement.bindNull(65)
      } else {
        statement.bindText(65, _tmpSourceHash)
      }
      val _tmpSourceFlag: String? = _tmpStartFrozen.sourceFlag
      if (_tmpSourceFlag == null) {
        statement.bindNull(66)
      } else {
        statement.bindText(66, _tmpSourceFlag)
      }
    } else {
      // An absent group sets all 13 of its columns to NULL. This stores the same row as a present
      // group whose fields are all null, and it clears any values the row held before.
      statement.bindNull(54)
      statement.bindNull(55)
      statement.bindNull(56)
      statement.bindNull(57)
      statement.bindNull(58)
      statement.bindNull(59)
      statement.bindNull(60)
      statement.bindNull(61)
      statement.bindNull(62)
      statement.bindNull(63)
      statement.bindNull(64)
      statement.bindNull(65)
      statement.bindNull(66)
    }
    // The end-frozen group repeats the start-frozen layout at an offset of 13, so its name is at
    // 54 + 13 = 67 and its sourceFlag is at 66 + 13 = 79.
    val _tmpEndFrozen: EndpointDetails? = entity.endFrozen
    if (_tmpEndFrozen != null) {
      val _tmpName_1: String? = _tmpEndFrozen.name
      if (_tmpName_1 == null) {
        statement.bindNull(67)
      } else {
        statement.bindText(67, _tmpName_1)
      }
      val _tmpPostcode_1: String? = _tmpEndFrozen.postcode
      if (_tmpPostcode_1 == null) {
        statement.bindNull(68)
      } else {
        statement.bindText(68, _tmpPostcode_1)
      }
      val _tmpLatitude_1: Double? = _tmpEndFrozen.latitude
      if (_tmpLatitude_1 == null) {
        statement.bindNull(69)
      } else {
        statement.bindDouble(69, _tmpLatitude_1)
      }
      val _tmpLongitude_1: Double? = _tmpEndFrozen.longitude
      if (_tmpLongitude_1 == null) {
        statement.bindNull(70)
      } else {
        statement.bindDouble(70, _tmpLongitude_1)
      }
      val _tmpLocationType_1: String? = _tmpEndFrozen.locationType
      if (_tmpLocationType_1 == null) {
        statement.bindNull(71)
      } else {
        statement.bindText(71, _tmpLocationType_1)
      }
      val _tmpRole_1: String? = _tmpEndFrozen.role
      if (_tmpRole_1 == null) {
        statement.bindNull(72)
      } else {
        statement.bindText(72, _tmpRole_1)
      }
      val _tmpGateRadiusMeters_1: Int? = _tmpEndFrozen.gateRadiusMeters
      if (_tmpGateRadiusMeters_1 == null) {
        statement.bindNull(73)
      } else {
        statement.bindLong(73, _tmpGateRadiusMeters_1.toLong())
      }
      val _tmpExternalId_1: String? = _tmpEndFrozen.externalId
      if (_tmpExternalId_1 == null) {
        statement.bindNull(74)
      } else {
        statement.bindText(74, _tmpExternalId_1)
      }
      val _tmpStableKey_1: String? = _tmpEndFrozen.stableKey
      if (_tmpStableKey_1 == null) {
        statement.bindNull(75)
      } else {
        statement.bindText(75, _tmpStableKey_1)
      }
      val _tmpOwnership_1: String? = _tmpEndFrozen.ownership
      if (_tmpOwnership_1 == null) {
        statement.bindNull(76)
      } else {
        statement.bindText(76, _tmpOwnership_1)
      }
      val _tmpSourceVersion_1: String? = _tmpEndFrozen.sourceVersion
      if (_tmpSourceVersion_1 == null) {
        statement.bindNull(77)
      } else {
        statement.bindText(77, _tmpSourceVersion_1)
      }
      val _tmpSourceHash_1: String? = _tmpEndFrozen.sourceHash
      if (_tmpSourceHash_1 == null) {
        statement.bindNull(78)
      } else {
        statement.bindText(78, _tmpSourceHash_1)
      }
      val _tmpSourceFlag_1: String? = _tmpEndFrozen.sourceFlag
      if (_tmpSourceFlag_1 == null) {
        statement.bindNull(79)
      } else {
        statement.bindText(79, _tmpSourceFlag_1)
      }
    } else {
      // As with the start group, an absent end-frozen group writes NULL into every one of columns
      // 67 to 79.
      statement.bindNull(67)
      statement.bindNull(68)
      statement.bindNull(69)
      statement.bindNull(70)
      statement.bindNull(71)
      statement.bindNull(72)
      statement.bindNull(73)
      statement.bindNull(74)
      statement.bindNull(75)
      statement.bindNull(76)
      statement.bindNull(77)
      statement.bindNull(78)
      statement.bindNull(79)
    }
    // The start-annotation group uses the next 13 placeholders, 80 to 92, with the same field
    // order as the frozen groups.
    val _tmpStartAnnotation: EndpointDetails? = entity.startAnnotation
    if (_tmpStartAnnotation != null) {
      val _tmpName_2: String? = _tmpStartAnnotation.name
      if (_tmpName_2 == null) {
        statement.bindNull(80)
      } else {
        statement.bindText(80, _tmpName_2)
      }
      val _tmpPostcode_2: String? = _tmpStartAnnotation.postcode
      if (_tmpPostcode_2 == null) {
        statement.bindNull(81)
      } else {
        statement.bindText(81, _tmpPostcode_2)
      }
      val _tmpLatitude_2: Double? = _tmpStartAnnotation.latitude
      if (_tmpLatitude_2 == null) {
        statement.bindNull(82)
      } else {
        statement.bindDouble(82, _tmpLatitude_2)
      }
      // The longitude at 83 is bound separately from the latitude at 82, so either coordinate can
      // be NULL on its own.
      val _tmpLongitude_2: Double? = _tmpStartAnnotation.longitude
      if (_tmpLongitude_2 == null) {
        statement.bindNull(83)
      } else {
        statement.bindDouble(83, _tmpLongitude_2)
      }
      val _tmpLocationType_2: String? = _tmpStartAnnotation.locationType
      if (_tmpLocationType_2 == null) {
        statement.bindNull(84)
      } else {
        statement.bindText(84, _tmpLocationType_2)
      }
      val _tmpRole_2: String? = _tmpStartAnnotation.role
      if (_tmpRole_2 == null) {
        statement.bindNull(85)
      } else {
        statement.bindText(85, _tmpRole_2)
      }
      val _tmpGateRadiusMeters_2: Int? = _tmpStartAnnotation.gateRadiusMeters
      if (_tmpGateRadiusMeters_2 == null) {
        statement.bindNull(86)
      } else {
        statement.bindLong(86, _tmpGateRadiusMeters_2.toLong())
      }
      val _tmpExternalId_2: String? = _tmpStartAnnotation.externalId
      if (_tmpExternalId_2 == null) {
        statement.bindNull(87)
      } else {
        statement.bindText(87, _tmpExternalId_2)
      }
      val _tmpStableKey_2: String? = _tmpStartAnnotation.stableKey
      if (_tmpStableKey_2 == null) {
        statement.bindNull(88)
      } else {
        statement.bindText(88, _tmpStableKey_2)
      }
      val _tmpOwnership_2: String? = _tmpStartAnnotation.ownership
      if (_tmpOwnership_2 == null) {
        statement.bindNull(89)
      } else {
        statement.bindText(89, _tmpOwnership_2)
      }
      val _tmpSourceVersion_2: String? = _tmpStartAnnotation.sourceVersion
      if (_tmpSourceVersion_2 == null) {
        statement.bindNull(90)
      } else {
        statement.bindText(90, _tmpSourceVersion_2)
      }
      val _tmpSourceHash_2: String? = _tmpStartAnnotation.sourceHash
      if (_tmpSourceHash_2 == null) {
        statement.bindNull(91)
      } else {
        statement.bindText(91, _tmpSourceHash_2)
      }
      val _tmpSourceFlag_2: String? = _tmpStartAnnotation.sourceFlag
      if (_tmpSourceFlag_2 == null) {
        statement.bindNull(92)
      } else {
        statement.bindText(92, _tmpSourceFlag_2)
      }
    } else {
      // An absent start annotation writes NULL into columns 80 to 92, without affecting the frozen
      // groups.
      statement.bindNull(80)
      statement.bindNull(81)
      statement.bindNull(82)
      statement.bindNull(83)
      statement.bindNull(84)
      statement.bindNull(85)
      statement.bindNull(86)
      statement.bindNull(87)
      statement.bindNull(88)
      statement.bindNull(89)
      statement.bindNull(90)
      statement.bindNull(91)
      statement.bindNull(92)
    }
    // The end-annotation group is the last block, 93 to 105. Its final index, 105, is the last SET
    // placeholder before the WHERE key.
    val _tmpEndAnnotation: EndpointDetails? = entity.endAnnotation
    if (_tmpEndAnnotation != null) {
      val _tmpName_3: String? = _tmpEndAnnotation.name
      if (_tmpName_3 == null) {
        statement.bindNull(93)
      } else {
        statement.bindText(93, _tmpName_3)
      }
      val _tmpPostcode_3: String? = _tmpEndAnnotation.postcode
      if (_tmpPostcode_3 == null) {
        statement.bindNull(94)
      } else {
        statement.bindText(94, _tmpPostcode_3)
      }
      val _tmpLatitude_3: Double? = _tmpEndAnnotation.latitude
      if (_tmpLatitude_3 == null) {
        statement.bindNull(95)
      } else {
        statement.bindDouble(95, _tmpLatitude_3)
      }
      val _tmpLongitude_3: Double? = _tmpEndAnnotation.longitude
      if (_tmpLongitude_3 == null) {
        statement.bindNull(96)
      } else {
        statement.bindDouble(96, _tmpLongitude_3)
      }
      val _tmpLocationType_3: String? = _tmpEndAnnotation.locationType
      if (_tmpLocationType_3 == null) {
        statement.bindNull(97)
      } else {
        statement.bindText(97, _tmpLocationType_3)
      }
      val _tmpRole_3: String? = _tmpEndAnnotation.role
      if (_tmpRole_3 == null) {
        statement.bindNull(98)
      } else {
        statement.bindText(98, _tmpRole_3)
      }
      val _tmpGateRadiusMeters_3: Int? = _tmpEndAnnotation.gateRadiusMeters
      if (_tmpGateRadiusMeters_3 == null) {
        statement.bindNull(99)
      } else {
        statement.bindLong(99, _tmpGateRadiusMeters_3.toLong())
      }
      val _tmpExternalId_3: String? = _tmpEndAnnotation.externalId
      if (_tmpExternalId_3 == null) {
        statement.bindNull(100)
      } else {
        statement.bindText(100, _tmpExternalId_3)
      }
      val _tmpStableKey_3: String? = _tmpEndAnnotation.stableKey
      if (_tmpStableKey_3 == null) {
        statement.bindNull(101)
      } else {
        statement.bindText(101, _tmpStableKey_3)
      }
      val _tmpOwnership_3: String? = _tmpEndAnnotation.ownership
      if (_tmpOwnership_3 == null) {
        statement.bindNull(102)
      } else {
        statement.bindText(102, _tmpOwnership_3)
      }
      val _tmpSourceVersion_3: String? = _tmpEndAnnotation.sourceVersion
      if (_tmpSourceVersion_3 == null) {
        statement.bindNull(103)
      } else {
        statement.bindText(103, _tmpSourceVersion_3)
      }
      val _tmpSourceHash_3: String? = _tmpEndAnnotation.sourceHash
      if (_tmpSourceHash_3 == null) {
        statement.bindNull(104)
      } else {
        statement.bindText(104, _tmpSourceHash_3)
      }
      val _tmpSourceFlag_3: String? = _tmpEndAnnotation.sourceFlag
      if (_tmpSourceFlag_3 == null) {
        statement.bindNull(105)
      } else {
        statement.bindText(105, _tmpSourceFlag_3)
      }
    } else {
      // An absent end annotation writes NULL into columns 93 to 105.
      statement.bindNull(93)
      statement.bindNull(94)
      statement.bindNull(95)
      statement.bindNull(96)
      statement.bindNull(97)
      statement.bindNull(98)
      statement.bindNull(99)
      statement.bindNull(100)
      statement.bindNull(101)
      statement.bindNull(102)
      statement.bindNull(103)
      statement.bindNull(104)
      statement.bindNull(105)
    }
    // This binds the WHERE key at the last index, 106, using the same `copiedJourneyId` as index
    // 1. Because of this, the update targets the row whose key equals the entity's own id.
    statement.bindText(106, entity.copiedJourneyId)
  }
}
