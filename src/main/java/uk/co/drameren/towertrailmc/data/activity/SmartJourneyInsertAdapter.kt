/*
 * Writes one derived smart journey into smart_journeys. createQuery holds a 37-column insert, and
 * bind walks the entity's fields in exactly that column order. Adding or reordering a column
 * therefore means changing both the column list and the index numbers together. Id lists such as
 * the source travel, stop and raw event ids and the package ids are held as strings on the entity
 * and bound as single text values. Location keys and names, the out-of-hours label and the gate
 * evidence fields may be absent, and are then stored as NULL.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SmartJourneyInsertAdapter : EntityInsertAdapter<SmartJourneyEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `smart_journeys` (`runId`,`smartJourneyId`,`sourceFingerprint`,`activityReportingDate`,`startTimeEpochMillis`,`endTimeEpochMillis`,`sourceTravelIds`,`sourceStopIds`,`sourceRawEventIds`,`legCount`,`intermediateStopCount`,`startLocationKey`,`startLocationState`,`startLocationName`,`finalLocationKey`,`finalLocationState`,`finalLocationName`,`intermediateLocationEvidence`,`workLocationPoints`,`workTimePoints`,`personalPoints`,`assessment`,`assessmentRuleId`,`assessmentReason`,`timingContext`,`outOfHoursEvidenceLabel`,`gateEvidence`,`gateEvidenceQuality`,`independentWorkAnchor`,`rulesetId`,`rulesetVersion`,`configSnapshotHash`,`locationPackageIds`,`locationPackageHashes`,`matchedLocationTypes`,`matchedEvidenceClasses`,`derivedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SmartJourneyEntity) {
    statement.bindText(1, entity.runId)
    statement.bindText(2, entity.smartJourneyId)
    statement.bindText(3, entity.sourceFingerprint)
    statement.bindText(4, entity.activityReportingDate)
    statement.bindLong(5, entity.startTimeEpochMillis)
    statement.bindLong(6, entity.endTimeEpochMillis)
    statement.bindText(7, entity.sourceTravelIds)
    statement.bindText(8, entity.sourceStopIds)
    statement.bindText(9, entity.sourceRawEventIds)
    // The counts are Ints widened to Long, so a legCount of 3 binds as 3L.
    statement.bindLong(10, entity.legCount.toLong())
    statement.bindLong(11, entity.intermediateStopCount.toLong())
    val _tmpStartLocationKey: String? = entity.startLocationKey
    if (_tmpStartLocationKey == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpStartLocationKey)
    }
    // startLocationState is non-null text, so it is always set even when the key at 12 and the
    // name at 14 are NULL.
    statement.bindText(13, entity.startLocationState)
    val _tmpStartLocationName: String? = entity.startLocationName
    if (_tmpStartLocationName == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpStartLocationName)
    }
    val _tmpFinalLocationKey: String? = entity.finalLocationKey
    if (_tmpFinalLocationKey == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpFinalLocationKey)
    }
    // finalLocationState likewise always gets text, while the final key at 15 and the name at 17
    // may be NULL.
    statement.bindText(16, entity.finalLocationState)
    val _tmpFinalLocationName: String? = entity.finalLocationName
    if (_tmpFinalLocationName == null) {
      statement.bindNull(17)
    } else {
      statement.bindText(17, _tmpFinalLocationName)
    }
    statement.bindText(18, entity.intermediateLocationEvidence)
    // The three point totals are Ints widened to Long before binding.
    statement.bindLong(19, entity.workLocationPoints.toLong())
    statement.bindLong(20, entity.workTimePoints.toLong())
    statement.bindLong(21, entity.personalPoints.toLong())
    statement.bindText(22, entity.assessment)
    statement.bindText(23, entity.assessmentRuleId)
    statement.bindText(24, entity.assessmentReason)
    // timingContext is required text, but the out-of-hours label that follows may be NULL.
    statement.bindText(25, entity.timingContext)
    val _tmpOutOfHoursEvidenceLabel: String? = entity.outOfHoursEvidenceLabel
    if (_tmpOutOfHoursEvidenceLabel == null) {
      statement.bindNull(26)
    } else {
      statement.bindText(26, _tmpOutOfHoursEvidenceLabel)
    }
    val _tmpGateEvidence: String? = entity.gateEvidence
    if (_tmpGateEvidence == null) {
      statement.bindNull(27)
    } else {
      statement.bindText(27, _tmpGateEvidence)
    }
    val _tmpGateEvidenceQuality: String? = entity.gateEvidenceQuality
    if (_tmpGateEvidenceQuality == null) {
      statement.bindNull(28)
    } else {
      statement.bindText(28, _tmpGateEvidenceQuality)
    }
    // independentWorkAnchor is stored as 1 for true and 0 for false, because SQLite has no boolean
    // type.
    val _tmp: Int = if (entity.independentWorkAnchor) 1 else 0
    statement.bindLong(29, _tmp.toLong())
    statement.bindText(30, entity.rulesetId)
    // rulesetVersion is an Int widened to Long.
    statement.bindLong(31, entity.rulesetVersion.toLong())
    statement.bindText(32, entity.configSnapshotHash)
    statement.bindText(33, entity.locationPackageIds)
    statement.bindText(34, entity.locationPackageHashes)
    statement.bindText(35, entity.matchedLocationTypes)
    statement.bindText(36, entity.matchedEvidenceClasses)
    // derivedAtEpochMillis fills placeholder 37, the last one, so the number of bound values
    // matches the 37 question marks.
    statement.bindLong(37, entity.derivedAtEpochMillis)
  }
}
