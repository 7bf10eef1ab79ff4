/*
 * Drives the mileage screen by turning user actions into repository writes, mapping each result to
 * a MileageOperation and combining it with the observed snapshot into uiState. Writes that may
 * need confirmation go through execute, which stores the command in pendingWrite. When the
 * repository asks for confirmation, the confirm methods copy that command with the matching flag
 * set and send it again. Review actions go through executeReview and keep no command, while
 * clearOperation resets both the state and any stored command.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Clock
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uk.co.drameren.towertrailmc.data.location.CombinedLocationProvider
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageWriteResult
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

/**
 * Maps each command to the kind reported on success; manual journey saves share JOURNEY_REVIEW
 * with the review actions rather than having a kind of their own.
 */
private fun PendingWrite.operationKind(): OperationKind = when (this) {
    is PendingWrite.CreateVehicle -> OperationKind.CREATE_VEHICLE
    is PendingWrite.UpdateVehicle -> OperationKind.UPDATE_VEHICLE
    is PendingWrite.SaveReading -> OperationKind.SAVE_READING
    is PendingWrite.SaveManualJourney -> OperationKind.JOURNEY_REVIEW
    is PendingWrite.DeleteReading -> OperationKind.DELETE_READING
}

/**
 * Validation issues are joined one per line, so issues "Date missing" and "Too high" show as a
 * two-line error message; only Success carries the id and kind.
 */
private fun MileageWriteResult.toUiOperation(kind: OperationKind): MileageOperation = when (this) {
    is MileageWriteResult.Success -> MileageOperation.Success(id, kind)
    is MileageWriteResult.Invalid -> MileageOperation.Error(issues.joinToString("\n") { it.message })
    is MileageWriteResult.DuplicateRegistration -> MileageOperation.DuplicateRegistration(existingVehicleId)
    is MileageWriteResult.DuplicateClosingReading -> MileageOperation.DuplicateClosingReading(existingReadingId)
    is MileageWriteResult.ConfirmationRequired -> MileageOperation.ConfirmationRequired(message)
    is MileageWriteResult.Failure -> MileageOperation.Error(message)
}

/**
 * The clock only feeds the accounting-date helpers and defaults to UTC; a null location provider
 * makes loadLocations yield an empty list.
 */
class MileageViewModel(
    internal val repository: RoomMileageRepository,
    private val lastVehicleStore: LastVehicleStore,
    private val clock: Clock = Clock.systemUTC(),
    private val locations: CombinedLocationProvider? = null,
) : ViewModel() {
    // Last write awaiting user confirmation (duplicate registration, affected reports).
    private var pendingWrite: PendingWrite? = null
    val locationChoices = MutableStateFlow<List<LocationReference>>(emptyList())
    val locationLoadError = MutableStateFlow<String?>(null)
    val locationsLoading = MutableStateFlow(false)
    private val operation = MutableStateFlow<MileageOperation>(MileageOperation.Idle)

    /**
     * Rebuilds MileageUiState whenever the snapshot or the operation changes; upstream collection
     * stays alive five seconds after the last subscriber leaves, and the empty default shows until
     * the first combined value.
     */
    val uiState: StateFlow<MileageUiState> =
        combine(repository.observeSnapshot(), operation, ::MileageUiState)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MileageUiState())

    /**
     * Ignores calls while a load is running; cancellation is rethrown so a cleared scope is not
     * shown as a load error, other exceptions set the retry message, and finally always lowers the
     * loading flag.
     */
    fun loadLocations() { if (locationsLoading.value) return; locationsLoading.value = true; locationLoadError.value = null; viewModelScope.launch { try { locationChoices.value = locations?.lookupSnapshot().orEmpty() } catch (error: CancellationException) { throw error } catch (_: Exception) { locationLoadError.value = "Saved locations could not be loaded. Retry or enter details manually." } finally { locationsLoading.value = false } } }
    /**
     * Reports through the callback rather than uiState: null means saved, validation issues are
     * joined by newlines, results other than Success, Invalid or Failure get a generic message,
     * and exceptions pass their own message when present.
     */
    fun saveEndpoint(request: EndpointSaveRequest, done: (String?) -> Unit) { viewModelScope.launch { try { when (val result = repository.annotateEndpoint(request.journeyId, request.start, request.details)) { is MileageWriteResult.Success -> done(null); is MileageWriteResult.Invalid -> done(result.issues.joinToString("\n") { it.message }); is MileageWriteResult.Failure -> done(result.message); else -> done("The endpoint could not be saved.") } } catch (error: CancellationException) { throw error } catch (error: Exception) { done(error.message ?: "Endpoint could not be saved; original evidence was preserved.") } } }

    /**
     * The accounting date is whatever MileageAccountingDayPolicy assigns to the clock's current
     * instant; the previous completed date is one calendar day earlier.
     */
    fun currentAccountingDate(): LocalDate = MileageAccountingDayPolicy.dateFor(clock.instant())
    fun previousCompletedAccountingDate(): LocalDate = currentAccountingDate().minusDays(1)

    fun selectVehicle(vehicleId: String) { lastVehicleStore.write(vehicleId) }

    fun createVehicle(input: NewVehicleInput) {
        execute(PendingWrite.CreateVehicle(input))
    }

    fun updateVehicle(vehicleId: String, input: NewVehicleInput) {
        execute(PendingWrite.UpdateVehicle(vehicleId, input))
    }

    fun saveReading(input: ClosingReadingInput) {
        execute(PendingWrite.SaveReading(input))
    }

    /**
     * Review actions bypass pendingWrite, so a confirmation request from them can be shown but not
     * confirmed and resent.
     */
    fun recheckJourneyTracker(reportId: String) = executeReview { repository.recheckJourneyTracker(reportId) }

    fun compareActivityForReport(reportId: String) = executeReview { repository.compareActivityForReport(reportId) }

    fun compareAllReports() = executeReview { repository.compareAllReports() }

    fun acceptNewActivity(reviewCandidateId: String) = executeReview { repository.acceptNewActivity(reviewCandidateId) }

    fun declineNewActivity(reviewCandidateId: String) = executeReview { repository.declineNewActivity(reviewCandidateId) }

    fun useRevisedActivity(reviewCandidateId: String) = executeReview { repository.useRevisedActivity(reviewCandidateId) }

    fun keepHistoricalActivity(reviewCandidateId: String) = executeReview { repository.keepHistoricalActivity(reviewCandidateId) }

    fun setCopiedJourneyIncluded(copiedJourneyId: String, included: Boolean) = executeReview { repository.setCopiedJourneyReview(copiedJourneyId, included) }

    fun updateCopiedJourneyDetails(copiedJourneyId: String, note: String?, ignoreReason: String?) = executeReview { repository.updateCopiedJourneyDetails(copiedJourneyId, note, ignoreReason) }

    /**
     * Goes through execute so a confirmation request can be answered via confirmAffectedReports.
     */
    fun saveManualJourney(input: ManualJourneyInput) { execute(PendingWrite.SaveManualJourney(input)) }

    fun setManualJourneyIncluded(manualJourneyId: String, included: Boolean) = executeReview { repository.setManualJourneyReview(manualJourneyId, included) }

    fun deleteManualJourney(manualJourneyId: String) = executeReview { repository.deleteManualJourney(manualJourneyId) }

    fun deleteClosingReading(readingId: String) { execute(PendingWrite.DeleteReading(readingId)) }

    /**
     * Only vehicle create and update accept this; any other or absent command makes it a no-op.
     * Copying keeps flags already set, such as an earlier opening-impact confirmation.
     */
    fun confirmDuplicateRegistration() {
        val command = when (val current = pendingWrite) {
            is PendingWrite.CreateVehicle -> current.copy(allowDuplicateRegistration = true)
            is PendingWrite.UpdateVehicle -> current.copy(allowDuplicateRegistration = true)
            else -> return
        }
        execute(command)
    }

    /**
     * Sets whichever confirmation flag the pending command carries; a pending CreateVehicle has
     * none, so nothing is sent.
     */
    fun confirmAffectedReports() {
        val command = when (val current = pendingWrite) {
            is PendingWrite.UpdateVehicle -> current.copy(confirmOpeningImpact = true)
            is PendingWrite.SaveReading -> current.copy(confirmAffectedReports = true)
            is PendingWrite.SaveManualJourney -> current.copy(confirmOutsideWindow = true)
            is PendingWrite.DeleteReading -> current.copy(confirmed = true)
            else -> return
        }
        execute(command)
    }

    /**
     * Dropping the stored command means a later confirm call does nothing.
     */
    fun clearOperation() {
        operation.value = MileageOperation.Idle
        pendingWrite = null
    }

    private fun execute(command: PendingWrite) {
        pendingWrite = command
        operation.value = MileageOperation.Saving
        viewModelScope.launch {
            val result = when (command) {
                is PendingWrite.CreateVehicle -> repository.createVehicle(
                    command.input,
                    command.allowDuplicateRegistration,
                )
                is PendingWrite.UpdateVehicle -> repository.updateVehicle(
                    command.vehicleId,
                    command.input,
                    command.allowDuplicateRegistration,
                    command.confirmOpeningImpact,
                )
                is PendingWrite.SaveReading -> repository.saveClosingReading(
                    command.input,
                    command.confirmAffectedReports,
                )
                is PendingWrite.SaveManualJourney -> repository.saveManualJourney(
                    command.input,
                    command.confirmOutsideWindow,
                )
                is PendingWrite.DeleteReading -> repository.deleteClosingReading(
                    command.readingId,
                    command.confirmed,
                )
            }
            operation.value = result.toUiOperation(command.operationKind())
            if (result is MileageWriteResult.Success) {
                // A new vehicle is remembered by the id the repository returned, an update or
                // reading by its own vehicle id; journey saves and reading deletions leave the
                // last vehicle unchanged.
                val vehicleToSelect = when (command) {
                    is PendingWrite.CreateVehicle -> result.id
                    is PendingWrite.UpdateVehicle -> command.vehicleId
                    is PendingWrite.SaveReading -> command.input.vehicleId
                    is PendingWrite.SaveManualJourney -> null
                    is PendingWrite.DeleteReading -> null
                }
                vehicleToSelect?.let { selectVehicle(it) }
                // Cleared only on success; after a duplicate or confirmation result the command
                // stays so the confirm methods can resend it.
                pendingWrite = null
            }
        }
    }

    /**
     * Shares the Saving and result states with execute but always labels the outcome
     * JOURNEY_REVIEW and leaves pendingWrite as it is.
     */
    private fun executeReview(block: suspend () -> MileageWriteResult) {
        operation.value = MileageOperation.Saving
        viewModelScope.launch {
            val result = block()
            operation.value = result.toUiOperation(OperationKind.JOURNEY_REVIEW)
        }
    }

}
