package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport

/**
 * The manual-journey form keeps times as "yyyy-MM-dd HH:mm" London time, the text that
 * DateTimeEntryField edits.
 */
internal val manualDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

internal fun Long?.toManualDateTimeText(): String =
    this?.let { Instant.ofEpochMilli(it).atZone(londonZone).format(manualDateTimeFormatter) }.orEmpty()

/** Reads the form's text back: blank is no time (null); text that does not parse is a failure. */
internal fun String.toManualEpochMillis(): Result<Long?> = runCatching {
    trim().takeIf { it.isNotEmpty() }?.let {
        LocalDateTime.parse(it, manualDateTimeFormatter).atZone(londonZone).toInstant().toEpochMilli()
    }
}

/**
 * Click handler that opens the manual-journey form on this journey: every form field is filled
 * from the journey, saved locations are loaded and the journey's id becomes the one being edited.
 */
class EditManualJourneyAction(
    private val journey: ManualJourney,
    report: MileageReport,
    private val onLoadLocations: () -> Unit,
    private val editingId: MutableState<String?>,
    private val manualStart: MutableState<String>,
    private val manualEnd: MutableState<String>,
    private val manualFrom: MutableState<String>,
    private val manualTo: MutableState<String>,
    private val manualStartDetails: MutableState<EndpointDetails?>,
    private val manualEndDetails: MutableState<EndpointDetails?>,
    private val manualPurpose: MutableState<String>,
    private val manualNote: MutableState<String>,
    private val manualError: MutableState<String?>,
    private val showManualForm: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        editingId.value = journey.manualJourneyId
        manualStart.value = journey.startTimeEpochMillis.toManualDateTimeText()
        manualEnd.value = journey.endTimeEpochMillis.toManualDateTimeText()
        manualFrom.value = journey.startLocationText.orEmpty()
        manualTo.value = journey.endLocationText.orEmpty()
        manualStartDetails.value = journey.startDetails
        manualEndDetails.value = journey.endDetails
        manualPurpose.value = journey.purpose.orEmpty()
        manualNote.value = journey.note.orEmpty()
        manualError.value = null
        onLoadLocations()
        showManualForm.value = true
    }
}

/** Click handler that includes an ignored manual journey, or ignores an included one. */
class ManualIncludeToggleAction(
    private val onSetManualIncluded: (String, Boolean) -> Unit,
    private val journey: ManualJourney,
) : Function0<Unit> {
    override fun invoke() {
        onSetManualIncluded(journey.manualJourneyId, journey.reviewState == JourneyReviewState.IGNORED)
    }
}

/** Click handler that deletes this manual journey. */
class ManualDeleteAction(
    private val onDeleteManual: (String) -> Unit,
    private val journey: ManualJourney,
) : Function0<Unit> {
    override fun invoke() {
        onDeleteManual(journey.manualJourneyId)
    }
}

internal val editLabelContent: @Composable RowScope.() -> Unit = { Text("Edit") }

internal val deleteLabelContent: @Composable RowScope.() -> Unit = { Text("Delete") }

/** Label of the include/ignore button: the action that the tap takes. */
internal fun manualStatusContent(ignored: Boolean): @Composable RowScope.() -> Unit =
    { Text(if (ignored) "Include" else "Ignore") }
