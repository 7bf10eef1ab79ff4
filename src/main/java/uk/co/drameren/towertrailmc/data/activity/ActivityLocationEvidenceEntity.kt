package uk.co.drameren.towertrailmc.data.activity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index

/**
 * The unique eventId index allows at most one evidence row per event, and deleting the event
 * deletes its evidence.
 */
@Entity(
    tableName = "location_evidence",
    primaryKeys = ["evidenceId"],
    foreignKeys = [
        ForeignKey(
            entity = CollectionEventEntity::class,
            parentColumns = ["eventId"],
            childColumns = ["eventId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["eventId"], unique = true),
        Index(value = ["status"]),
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
