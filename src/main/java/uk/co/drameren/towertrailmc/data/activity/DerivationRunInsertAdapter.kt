/*
 * Records one derivation run as a row of derivation_runs. createQuery gives a nineteen-column
 * insert, and bind fills placeholders 1 to 19 in column order from the entity. Nullable fields are
 * bound as SQL NULL when absent, so an unfinished or unscoped run is stored without invented
 * values. These fields are the completion and publication times, the scope bounds, the personal
 * dataset snapshot, the stale reason and the error message.
 */
package uk.co.drameren.towertrailmc.data.activity

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class DerivationRunInsertAdapter : EntityInsertAdapter<DerivationRunEntity>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `derivation_runs` (`runId`,`startedAtEpochMillis`,`completedAtEpochMillis`,`status`,`rulesetId`,`rulesetVersion`,`configSnapshotHash`,`activePackageSnapshot`,`personalDatasetSnapshot`,`matchingSnapshotFingerprint`,`inputFingerprint`,`scopeKind`,`scopeStartEpochMillis`,`scopeEndExclusiveEpochMillis`,`publicationState`,`publishedAtEpochMillis`,`isStale`,`staleReason`,`errorMessage`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DerivationRunEntity) {
    statement.bindText(1, entity.runId)
    statement.bindLong(2, entity.startedAtEpochMillis)
    val _tmpCompletedAtEpochMillis: Long? = entity.completedAtEpochMillis
    if (_tmpCompletedAtEpochMillis == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpCompletedAtEpochMillis)
    }
    statement.bindText(4, entity.status)
    statement.bindText(5, entity.rulesetId)
    // rulesetVersion is an Int that is widened to Long, because integers bind only as Long. The
    // value itself is unchanged.
    statement.bindLong(6, entity.rulesetVersion.toLong())
    statement.bindText(7, entity.configSnapshotHash)
    statement.bindText(8, entity.activePackageSnapshot)
    val _tmpPersonalDatasetSnapshot: String? = entity.personalDatasetSnapshot
    if (_tmpPersonalDatasetSnapshot == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpPersonalDatasetSnapshot)
    }
    statement.bindText(10, entity.matchingSnapshotFingerprint)
    statement.bindText(11, entity.inputFingerprint)
    // scopeKind is always bound as text, even when the scope bounds at 13 and 14 are NULL.
    statement.bindText(12, entity.scopeKind)
    val _tmpScopeStartEpochMillis: Long? = entity.scopeStartEpochMillis
    if (_tmpScopeStartEpochMillis == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpScopeStartEpochMillis)
    }
    val _tmpScopeEndExclusiveEpochMillis: Long? = entity.scopeEndExclusiveEpochMillis
    if (_tmpScopeEndExclusiveEpochMillis == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpScopeEndExclusiveEpochMillis)
    }
    statement.bindText(15, entity.publicationState)
    val _tmpPublishedAtEpochMillis: Long? = entity.publishedAtEpochMillis
    if (_tmpPublishedAtEpochMillis == null) {
      statement.bindNull(16)
    } else {
      statement.bindLong(16, _tmpPublishedAtEpochMillis)
    }
    // SQLite has no boolean type, so isStale is stored as the integer 1 for true and 0 for false.
    // Queries on this column must compare against those numbers.
    val _tmp: Int = if (entity.isStale) 1 else 0
    statement.bindLong(17, _tmp.toLong())
    val _tmpStaleReason: String? = entity.staleReason
    if (_tmpStaleReason == null) {
      statement.bindNull(18)
    } else {
      statement.bindText(18, _tmpStaleReason)
    }
    // errorMessage fills the last of the nineteen placeholders, so any added column needs both the
    // column list and these indexes extended together.
    val _tmpErrorMessage: String? = entity.errorMessage
    if (_tmpErrorMessage == null) {
      statement.bindNull(19)
    } else {
      statement.bindText(19, _tmpErrorMessage)
    }
  }
}
