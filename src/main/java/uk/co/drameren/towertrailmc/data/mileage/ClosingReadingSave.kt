/*
 * Saves a new or edited closing odometer reading for a vehicle, checking it against stored data
 * first: the vehicle and any edited reading must exist, an edited reading must keep its vehicle,
 * kind and date, and no other closing reading may share the date. The reading is then placed
 * between its neighbours and validated. Confirmation is requested when existing history would
 * change. Finally it is written, and the reports ending at it and at the next reading are
 * recalculated.
 */
package uk.co.drameren.towertrailmc.data.mileage

import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.ReadingKind
import uk.co.drameren.towertrailmc.domain.mileage.ValidationIssue

internal class ClosingReadingSave(
    private val repository: RoomMileageRepository,
    private val input: ClosingReadingInput,
    private val confirmAffectedReports: Boolean,
) {
    suspend operator fun invoke(): MileageWriteResult {
        val dao = repository.dao
        dao.vehicleById(input.vehicleId)
            ?: return MileageWriteResult.Failure("Vehicle no longer exists.")
        // A null readingId means a new reading, while an id that no longer resolves fails.
        val existing = input.readingId?.let { dao.readingById(it) }
        if (input.readingId != null && existing == null) {
            return MileageWriteResult.Failure("Odometer reading no longer exists.")
        }
        if (existing != null && existing.vehicleId != input.vehicleId) {
            return MileageWriteResult.Failure("This odometer reading belongs to another vehicle.")
        }
        if (existing != null && existing.readingKind != ReadingKind.CLOSING.name) {
            return MileageWriteResult.Failure("Opening readings are edited in Vehicle Details.")
        }
        // The stored date is compared by its string form, the same form the duplicate lookup uses.
        if (existing != null && existing.accountingDate != input.accountingDate.toString()) {
            return MileageWriteResult.Invalid(
                listOf(
                    ValidationIssue(
                        "accountingDate",
                        "A report date cannot be edited. Delete and recreate this closing reading to correct it.",
                    ),
                ),
            )
        }
        val duplicate = dao.closingReadingForDate(
            input.vehicleId,
            input.accountingDate.toString(),
            input.readingId.orEmpty(),
        )
        if (duplicate != null) return MileageWriteResult.DuplicateClosingReading(duplicate.readingId)

        val now = repository.nowEpochMillis()
        // An edit keeps its id and original recordedAt time, and only updatedAt takes the current
        // time.
        val proposed = OdometerReading(
            readingId = existing?.readingId ?: repository.newId(),
            vehicleId = input.vehicleId,
            accountingDate = input.accountingDate,
            odometerMiles = input.odometerMiles,
            kind = ReadingKind.CLOSING,
            recordedAtEpochMillis = existing?.recordedAtEpochMillis ?: now,
            updatedAtEpochMillis = now,
            note = MileageRules.normalizeOptional(input.note),
        )
        // The reading's own stored row is dropped so an edit is never compared with its old value.
        val otherReadings = dao.readingsForVehicle(input.vehicleId)
            .filterNot { it.readingId == proposed.readingId }
            .map { it.toDomain() }
        val neighbours = repository.neighboursFor(proposed, otherReadings)
        // Without an earlier reading there is no start point for the report, so the save is
        // rejected.
        val previous = neighbours.first ?: return MileageWriteResult.Invalid(
            listOf(ValidationIssue("accountingDate", "A closing reading must follow the opening odometer.")),
        )
        val issues = MileageRules.validateReadingBetween(proposed, previous, neighbours.second)
        if (issues.any()) return MileageWriteResult.Invalid(issues)

        // Appending after the latest reading asks nothing, but an edit or an insert before a later
        // reading changes a report that already exists.
        val affectsExistingHistory = existing != null || neighbours.second != null
        if (affectsExistingHistory && !confirmAffectedReports) {
            val affectedDate = neighbours.second?.accountingDate ?: proposed.accountingDate
            return MileageWriteResult.ConfirmationRequired(
                "This change recalculates the mileage report ending on $affectedDate.",
            )
        }

        val entity = proposed.toEntity()
        if (existing == null) dao.insertReading(entity) else dao.updateReading(entity)
        // The report ending here starts at the previous reading, and the next reading's report now
        // starts at this one.
        repository.updateClosingReport(proposed, previous.readingId, now)
        neighbours.second?.let { repository.updateClosingReport(it, proposed.readingId, now) }
        return MileageWriteResult.Success(proposed.readingId)
    }
}
