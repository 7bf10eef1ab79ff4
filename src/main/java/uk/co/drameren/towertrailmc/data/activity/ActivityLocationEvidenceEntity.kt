package uk.co.drameren.towertrailmc.data.activity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The eventId index is not unique, so an event may have several evidence rows, and an event cannot
 * be deleted while evidence names it.
 */
@Entity(
    tableName = "activity_location_evidence",
    primaryKeys = ["evidenceId"],
    foreignKeys = [
        ForeignKey(
            entity = RawActivityTransitionEntity::class,
            parentColumns = ["eventId"],
            childColumns = ["eventId"],
            onDelete = ForeignKey.RESTRICT,
        ),
    ],
    indices = [
        Index(value = ["eventId"]),
        Index(value = ["attemptedAtEpochMillis"]),
    ],
)
/**
 * Position fields are nullable and attemptedAtEpochMillis is not, so a row can record an attempt
 * that produced no fix.
 */
data class ActivityLocationEvidenceEntity(
    val evidenceId: String,
    val eventId: String,
    val tagType: String,
    val status: String,
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val fixTimeEpochMillis: Long?,
    val capturedTimeEpochMillis: Long?,
    val attemptedAtEpochMillis: Long,
)
