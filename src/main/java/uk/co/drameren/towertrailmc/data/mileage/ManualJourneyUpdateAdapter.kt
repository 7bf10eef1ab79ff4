/*
 * Writes an edited ManualJourneyEntity over the row in manual_journeys that has the same
 * manualJourneyId. Room runs the SQL from createQuery and calls bind for each entity, filling 39
 * positional placeholders: twelve plain journey columns, thirteen columns for the start endpoint,
 * thirteen for the end endpoint, then the id again for the WHERE clause. Each EndpointDetails is
 * flattened into its own prefixed column group, startDetails_ or endDetails_, with the fields in
 * the same order in both groups, so each end position is the matching start position plus 13.
 * Nullable values, and whole missing endpoints, are stored as SQL NULL.
 */
package uk.co.drameren.towertrailmc.data.mileage

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails

internal class ManualJourneyUpdateAdapter : EntityDeleteOrUpdateAdapter<ManualJourneyEntity>() {
    /**
     * UPDATE OR ABORT cancels this statement on a constraint violation, while earlier statements
     * in the same transaction keep their changes. Matching on manualJourneyId while also setting
     * it to the same value leaves the key unchanged, and an id with no row updates nothing.
     */
    override fun createQuery(): String =
        "UPDATE OR ABORT `manual_journeys` SET `manualJourneyId` = ?,`mileageReportId` = ?,`startTimeEpochMillis` = ?,`endTimeEpochMillis` = ?,`startLocationText` = ?,`endLocationText` = ?,`purpose` = ?,`note` = ?,`reviewState` = ?,`ignoreReason` = ?,`createdAtEpochMillis` = ?,`updatedAtEpochMillis` = ?,`startDetails_name` = ?,`startDetails_postcode` = ?,`startDetails_latitude` = ?,`startDetails_longitude` = ?,`startDetails_locationType` = ?,`startDetails_role` = ?,`startDetails_gateRadiusMeters` = ?,`startDetails_externalId` = ?,`startDetails_stableKey` = ?,`startDetails_ownership` = ?,`startDetails_sourceVersion` = ?,`startDetails_sourceHash` = ?,`startDetails_sourceFlag` = ?,`endDetails_name` = ?,`endDetails_postcode` = ?,`endDetails_latitude` = ?,`endDetails_longitude` = ?,`endDetails_locationType` = ?,`endDetails_role` = ?,`endDetails_gateRadiusMeters` = ?,`endDetails_externalId` = ?,`endDetails_stableKey` = ?,`endDetails_ownership` = ?,`endDetails_sourceVersion` = ?,`endDetails_sourceHash` = ?,`endDetails_sourceFlag` = ? WHERE `manualJourneyId` = ?"

    /**
     * Each property is read once into a local before it is checked, so the null test and the bound
     * value come from the same read.
     */
    override fun bind(statement: SQLiteStatement, entity: ManualJourneyEntity) {
        statement.bindText(1, entity.manualJourneyId)
        statement.bindText(2, entity.mileageReportId)
        // Start and end times are nullable Longs. A missing time binds NULL, and a present one
        // binds as an integer.
        val _tmpStartTimeEpochMillis: Long? = entity.startTimeEpochMillis
        if (_tmpStartTimeEpochMillis == null) {
            statement.bindNull(3)
        } else {
            statement.bindLong(3, _tmpStartTimeEpochMillis)
        }
        val _tmpEndTimeEpochMillis: Long? = entity.endTimeEpochMillis
        if (_tmpEndTimeEpochMillis == null) {
            statement.bindNull(4)
        } else {
            statement.bindLong(4, _tmpEndTimeEpochMillis)
        }
        // The free-text start and end locations, purpose and note (positions 5 to 8) each bind
        // NULL when absent.
        val _tmpStartLocationText: String? = entity.startLocationText
        if (_tmpStartLocationText == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpStartLocationText)
        }
        val _tmpEndLocationText: String? = entity.endLocationText
        if (_tmpEndLocationText == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpEndLocationText)
        }
        val _tmpPurpose: String? = entity.purpose
        if (_tmpPurpose == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpPurpose)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _tmpNote)
        }
        // reviewState is required text, while ignoreReason at position 10 may be NULL.
        statement.bindText(9, entity.reviewState)
        val _tmpIgnoreReason: String? = entity.ignoreReason
        if (_tmpIgnoreReason == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpIgnoreReason)
        }
        // Both timestamps are non-null and are bound directly as integers.
        statement.bindLong(11, entity.createdAtEpochMillis)
        statement.bindLong(12, entity.updatedAtEpochMillis)
        // The start endpoint fills positions 13 to 25. Each of its fields is checked for null
        // separately, so a present endpoint may still leave some of these columns NULL.
        val _tmpStartDetails: EndpointDetails? = entity.startDetails
        if (_tmpStartDetails != null) {
            val _tmpName: String? = _tmpStartDetails.name
            if (_tmpName == null) {
                statement.bindNull(13)
            } else {
                statement.bindText(13, _tmpName)
            }
            val _tmpPostcode: String? = _tmpStartDetails.postcode
            if (_tmpPostcode == null) {
                statement.bindNull(14)
            } else {
                statement.bindText(14, _tmpPostcode)
            }
            // Coordinates bind as doubles, so they are stored as SQL REAL values rather than text.
            val _tmpLatitude: Double? = _tmpStartDetails.latitude
            if (_tmpLatitude == null) {
                statement.bindNull(15)
            } else {
                statement.bindDouble(15, _tmpLatitude)
            }
            val _tmpLongitude: Double? = _tmpStartDetails.longitude
            if (_tmpLongitude == null) {
                statement.bindNull(16)
            } else {
                statement.bindDouble(16, _tmpLongitude)
            }
            val _tmpLocationType: String? = _tmpStartDetails.locationType
            if (_tmpLocationType == null) {
                statement.bindNull(17)
            } else {
                statement.bindText(17, _tmpLocationType)
            }
            val _tmpRole: String? = _tmpStartDetails.role
            if (_tmpRole == null) {
                statement.bindNull(18)
            } else {
                statement.bindText(18, _tmpRole)
            }
            // The gate radius is converted with toLong() because bindLong takes a Long. A null
            // radius stays null through the safe call and binds NULL.
            val _tmpGateRadiusMeters: Long? = _tmpStartDetails.gateRadiusMeters?.toLong()
            if (_tmpGateRadiusMeters == null) {
                statement.bindNull(19)
            } else {
                statement.bindLong(19, _tmpGateRadiusMeters)
            }
            val _tmpExternalId: String? = _tmpStartDetails.externalId
            if (_tmpExternalId == null) {
                statement.bindNull(20)
            } else {
                statement.bindText(20, _tmpExternalId)
            }
            val _tmpStableKey: String? = _tmpStartDetails.stableKey
            if (_tmpStableKey == null) {
                statement.bindNull(21)
            } else {
                statement.bindText(21, _tmpStableKey)
            }
            val _tmpOwnership: String? = _tmpStartDetails.ownership
            if (_tmpOwnership == null) {
                statement.bindNull(22)
            } else {
                statement.bindText(22, _tmpOwnership)
            }
            val _tmpSourceVersion: String? = _tmpStartDetails.sourceVersion
            if (_tmpSourceVersion == null) {
                statement.bindNull(23)
            } else {
                statement.bindText(23, _tmpSourceVersion)
            }
            val _tmpSourceHash: String? = _tmpStartDetails.sourceHash
            if (_tmpSourceHash == null) {
                statement.bindNull(24)
            } else {
                statement.bindText(24, _tmpSourceHash)
            }
            val _tmpSourceFlag: String? = _tmpStartDetails.sourceFlag
            if (_tmpSourceFlag == null) {
                statement.bindNull(25)
            } else {
                statement.bindText(25, _tmpSourceFlag)
            }
        } else {
            // With no start endpoint, all thirteen start columns are bound to NULL, matching the
            // count and order of the other branch. A null endpoint and an endpoint whose fields
            // are all null therefore produce identical rows.
            statement.bindNull(13)
            statement.bindNull(14)
            statement.bindNull(15)
            statement.bindNull(16)
            statement.bindNull(17)
            statement.bindNull(18)
            statement.bindNull(19)
            statement.bindNull(20)
            statement.bindNull(21)
            statement.bindNull(22)
            statement.bindNull(23)
            statement.bindNull(24)
            statement.bindNull(25)
        }
        // The end endpoint mirrors the start block at an offset of 13. For example, the start
        // postcode binds at 14 and the end postcode at 27, and the start gate radius binds at 19
        // and the end gate radius at 32. Adding a field to EndpointDetails needs a new column in
        // both groups and a shift of every later position, including the WHERE key.
        val _tmpEndDetails: EndpointDetails? = entity.endDetails
        if (_tmpEndDetails != null) {
            val _tmpName_1: String? = _tmpEndDetails.name
            if (_tmpName_1 == null) {
                statement.bindNull(26)
            } else {
                statement.bindText(26, _tmpName_1)
            }
            val _tmpPostcode_1: String? = _tmpEndDetails.postcode
            if (_tmpPostcode_1 == null) {
                statement.bindNull(27)
            } else {
                statement.bindText(27, _tmpPostcode_1)
            }
            // End coordinates are bound as doubles at 28 and 29, like the start coordinates at 15
            // and 16.
            val _tmpLatitude_1: Double? = _tmpEndDetails.latitude
            if (_tmpLatitude_1 == null) {
                statement.bindNull(28)
            } else {
                statement.bindDouble(28, _tmpLatitude_1)
            }
            val _tmpLongitude_1: Double? = _tmpEndDetails.longitude
            if (_tmpLongitude_1 == null) {
                statement.bindNull(29)
            } else {
                statement.bindDouble(29, _tmpLongitude_1)
            }
            val _tmpLocationType_1: String? = _tmpEndDetails.locationType
            if (_tmpLocationType_1 == null) {
                statement.bindNull(30)
            } else {
                statement.bindText(30, _tmpLocationType_1)
            }
            val _tmpRole_1: String? = _tmpEndDetails.role
            if (_tmpRole_1 == null) {
                statement.bindNull(31)
            } else {
                statement.bindText(31, _tmpRole_1)
            }
            // The radius is converted to Long for bindLong, as in the start block, and a null
            // radius stays null.
            val _tmpGateRadiusMeters_1: Long? = _tmpEndDetails.gateRadiusMeters?.toLong()
            if (_tmpGateRadiusMeters_1 == null) {
                statement.bindNull(32)
            } else {
                statement.bindLong(32, _tmpGateRadiusMeters_1)
            }
            val _tmpExternalId_1: String? = _tmpEndDetails.externalId
            if (_tmpExternalId_1 == null) {
                statement.bindNull(33)
            } else {
                statement.bindText(33, _tmpExternalId_1)
            }
            val _tmpStableKey_1: String? = _tmpEndDetails.stableKey
            if (_tmpStableKey_1 == null) {
                statement.bindNull(34)
            } else {
                statement.bindText(34, _tmpStableKey_1)
            }
            val _tmpOwnership_1: String? = _tmpEndDetails.ownership
            if (_tmpOwnership_1 == null) {
                statement.bindNull(35)
            } else {
                statement.bindText(35, _tmpOwnership_1)
            }
            val _tmpSourceVersion_1: String? = _tmpEndDetails.sourceVersion
            if (_tmpSourceVersion_1 == null) {
                statement.bindNull(36)
            } else {
                statement.bindText(36, _tmpSourceVersion_1)
            }
            val _tmpSourceHash_1: String? = _tmpEndDetails.sourceHash
            if (_tmpSourceHash_1 == null) {
                statement.bindNull(37)
            } else {
                statement.bindText(37, _tmpSourceHash_1)
            }
            val _tmpSourceFlag_1: String? = _tmpEndDetails.sourceFlag
            if (_tmpSourceFlag_1 == null) {
                statement.bindNull(38)
            } else {
                statement.bindText(38, _tmpSourceFlag_1)
            }
        } else {
            // With no end endpoint, positions 26 to 38 are cleared in the same way as the start
            // block.
            statement.bindNull(26)
            statement.bindNull(27)
            statement.bindNull(28)
            statement.bindNull(29)
            statement.bindNull(30)
            statement.bindNull(31)
            statement.bindNull(32)
            statement.bindNull(33)
            statement.bindNull(34)
            statement.bindNull(35)
            statement.bindNull(36)
            statement.bindNull(37)
            statement.bindNull(38)
        }
        // Position 39 is the WHERE key, so it is bound last, after every SET value.
        statement.bindText(39, entity.manualJourneyId)
    }
}
