/*
 * Renders one mileage report and hosts all of its editing UI: the manual-journey form, the
 * copied-journey actions dialog and the endpoint editor. The composable holds only transient UI
 * state in remember: which copied journey has its actions open, which note editor is open, the
 * endpoint target and every manual form field. All data arrives as parameters and every change
 * leaves through a callback. Copied and manual journeys merge into one ReportJourneyItem list
 * sorted by start time and rendered by index, with lookup objects for keys and content types. The
 * manual form's MutableStates are passed whole to ManualJourneyCardContent, so writes from a
 * journey card land in the same fields that the form shows and saveManualJourney reads.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.Instant
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.mileage.ActivityCopyStatus
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidate
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewCandidateKind
import uk.co.drameren.towertrailmc.domain.mileage.ActivityReviewDecision
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewState
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourneyInput
import uk.co.drameren.towertrailmc.domain.mileage.MileageActivityState
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import uk.co.drameren.towertrailmc.ui.mileage.EndpointSaveRequest

/**
 * One mileage report: its readings and miles, the Activity copy and its pending review items, and
 * the copied and manual journeys in start-time order. Tapping a journey includes or ignores it;
 * holding a copied journey, or its actions button, opens its actions (note, endpoints, summary).
 * Every write goes through the callbacks; saveMessage shows the last write's error.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MileageReportScreen(
    vehicle: Vehicle,
    report: MileageReport,
    opening: OdometerReading,
    closing: OdometerReading,
    activityState: MileageActivityState?,
    copiedJourneys: List<CopiedJourney>,
    manualJourneys: List<ManualJourney>,
    reviewCandidates: List<ActivityReviewCandidate>,
    sharedSources: Set<String>,
    saving: Boolean,
    saveMessage: String?,
    onEditClosingReading: () -> Unit,
    onDeleteClosingReading: () -> Unit,
    onCompareActivity: () -> Unit,
    onRecheckJourneyTracker: () -> Unit,
    onAcceptNewActivity: (String) -> Unit,
    onDeclineNewActivity: (String) -> Unit,
    onUseRevisedActivity: (String) -> Unit,
    onKeepHistoricalActivity: (String) -> Unit,
    onSetCopiedJourneyIncluded: (String, Boolean) -> Unit,
    onUpdateCopiedJourneyDetails: (String, String?, String?) -> Unit,
    onSaveManualJourney: (ManualJourneyInput) -> Unit,
    onSetManualJourneyIncluded: (String, Boolean) -> Unit,
    onDeleteManualJourney: (String) -> Unit,
    onOpenCopiedJourney: (String) -> Unit,
    locationChoices: List<LocationReference>,
    locationsLoading: Boolean,
    locationLoadError: String?,
    onLoadLocations: () -> Unit,
    onSaveEndpoint: (EndpointSaveRequest, (String?) -> Unit) -> Unit,
) {
    // The context is used only to open map links from the endpoint editor.
    val context = LocalContext.current
    // An empty id means no copied journey has its actions open.
    val journeyActionId = remember { mutableStateOf("") }
    // Holds the id of the copied journey whose note editor is open. The actions dialog sets it,
    // and it is handed to MileageReportCardContent together with journeyActionId.
    val noteEditorId = remember { mutableStateOf<String?>(null) }
    // The pair is a copied journey id and whether its start (true) or destination (false) is being
    // edited. Null means no endpoint editor is open.
    var endpointTarget by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // All form state uses plain remember, so an open form and its text are lost on configuration
    // change, unlike the rememberSaveable closing-reading form.
    val showManualForm = remember { mutableStateOf(false) }
    // Null makes a save add a new journey. A manualJourneyId makes it edit that journey, and the
    // id goes into ManualJourneyInput unchanged.
    val editingId = remember { mutableStateOf<String?>(null) }
    val manualStart = remember { mutableStateOf("") }
    val manualEnd = remember { mutableStateOf("") }
    val manualFrom = remember { mutableStateOf("") }
    val manualTo = remember { mutableStateOf("") }
    // Details stay null until a saved location is picked; ManualEndpointInput then sets them
    // together with the typed text.
    val manualStartDetails = remember { mutableStateOf<EndpointDetails?>(null) }
    val manualEndDetails = remember { mutableStateOf<EndpointDetails?>(null) }
    val manualPurpose = remember { mutableStateOf("") }
    val manualNote = remember { mutableStateOf("") }
    val manualError = remember { mutableStateOf<String?>(null) }

    // Journeys without a start time go last.
    val journeyItems: List<ReportJourneyItem> = remember(copiedJourneys, manualJourneys) {
        (copiedJourneys.map { ReportJourneyItem.Copied(it) } + manualJourneys.map { ReportJourneyItem.Manual(it) })
            .sortedWith(compareBy(nullsLast<Long>()) { it.startTime })
    }
    // Only current, pending candidates get a card, so a decided or outdated one drops out once the
    // caller passes a new reviewCandidates list.
    val pendingCandidates = reviewCandidates.filter { it.isCurrent && it.decision == ActivityReviewDecision.PENDING }

    // Every field is reset before the form opens, so text left from an earlier edit or a cancelled
    // form never carries into a new journey. The null editingId makes the next save an add.
    fun openNewManualJourney() {
        editingId.value = null
        listOf(manualStart, manualEnd, manualFrom, manualTo, manualPurpose, manualNote).forEach { it.value = "" }
        manualStartDetails.value = null
        manualEndDetails.value = null
        manualError.value = null
        // Saved locations are requested each time the form opens, for the From and To pickers.
        onLoadLocations()
        showManualForm.value = true
    }

    fun saveManualJourney() {
        val start = manualStart.value.toManualEpochMillis()
        val end = manualEnd.value.toManualEpochMillis()
        // A blank field passes as a null time; only text that fails to parse blocks the save. A
        // start of "tomorrow" fails, while an empty end becomes null.
        if (start.isFailure || end.isFailure) {
            manualError.value = "Enter a valid date and time, or clear it."
            return
        }
        // The local error is cleared before the callback, so a failure from the save itself can
        // only appear through saveMessage.
        manualError.value = null
        onSaveManualJourney(
            ManualJourneyInput(
                mileageReportId = report.mileageReportId,
                startTimeEpochMillis = start.getOrNull(),
                endTimeEpochMillis = end.getOrNull(),
                startLocationText = manualFrom.value,
                endLocationText = manualTo.value,
                purpose = manualPurpose.value,
                note = manualNote.value,
                manualJourneyId = editingId.value,
                startDetails = manualStartDetails.value,
                endDetails = manualEndDetails.value,
            )
        )
        // Like the copied-journey editor, the form closes without waiting for the save; an error
        // shows as the page's save message.
        showManualForm.value = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().imePadding().testTag("mileage_report"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                "${vehicle.displayName} · ${report.accountingDate}",
                "${closing.odometerMiles - opening.odometerMiles} miles",
            )
            Text(
                "Opening ${opening.accountingDate}: ${opening.odometerMiles} mi · Closing ${closing.accountingDate}: ${closing.odometerMiles} mi",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Every write button here is disabled while saving is true, so none can start
                // another write while one is in progress.
                OutlinedButton(onClick = onEditClosingReading, modifier = Modifier.testTag("report_edit_closing"), enabled = !saving) {
                    Text("Edit closing reading")
                }
                OutlinedButton(onClick = onDeleteClosingReading, modifier = Modifier.testTag("report_delete_closing"), enabled = !saving) {
                    Text("Delete")
                }
            }
        }
        saveMessage?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("report_error")) }
        }
        item {
            Card(modifier = Modifier.fillMaxWidth().testTag("report_activity")) {
                Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Activity", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        when (activityState?.copyStatus) {
                            null, ActivityCopyStatus.NOT_ATTEMPTED -> "Activity has not been copied into this report yet."
                            ActivityCopyStatus.AVAILABLE -> "Activity journeys copied."
                            ActivityCopyStatus.EMPTY -> "No Activity journeys were recorded for this report."
                            ActivityCopyStatus.UNAVAILABLE -> "Activity was unavailable."
                        }
                    )
                    activityState?.statusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    activityState?.comparisonMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onCompareActivity, modifier = Modifier.testTag("report_compare_activity"), enabled = !saving) {
                            Text("Check for changes")
                        }
                        // The repository copies again only when no copy has succeeded yet.
                        if (activityState == null || activityState.copyStatus == ActivityCopyStatus.UNAVAILABLE ||
                            activityState.copyStatus == ActivityCopyStatus.NOT_ATTEMPTED
                        ) {
                            // Copy Activity shows for a null state, NOT_ATTEMPTED or UNAVAILABLE,
                            // and is hidden for AVAILABLE and EMPTY.
                            OutlinedButton(onClick = onRecheckJourneyTracker, modifier = Modifier.testTag("report_recheck_activity"), enabled = !saving) {
                                Text("Copy Activity")
                            }
                        }
                    }
                }
            }
        }
        // The "candidate:" prefix keeps these keys apart from the journey keys and the
        // "manual_form" key in the same LazyColumn.
        items(pendingCandidates, key = { "candidate:${it.reviewCandidateId}" }) { candidate ->
            ReviewCandidateCard(candidate, saving, onAcceptNewActivity, onDeclineNewActivity, onUseRevisedActivity, onKeepHistoricalActivity)
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Journeys", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Adding always resets the form, even if a journey was being edited, and drops its
                // unsaved changes.
                TextButton(onClick = ::openNewManualJourney, modifier = Modifier.testTag("manual_add"), enabled = !saving) {
                    Text("Add manual journey")
                }
            }
            // The empty message counts copied and manual journeys together.
            if (journeyItems.isEmpty()) Text("No journeys in this report.")
        }
        // The form is a single item above the journey list, whether it adds a journey or edits
        // one.
        if (showManualForm.value) {
            item(key = "manual_form") {
                Card(modifier = Modifier.fillMaxWidth().testTag("manual_form")) {
                    Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(
                            if (editingId.value == null) "Add manual journey" else "Edit manual journey",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        DateTimeEntryField("Start", manualStart.value, report.accountingDate, { manualStart.value = it }, "manual_start")
                        DateTimeEntryField("End", manualEnd.value, report.accountingDate, { manualEnd.value = it }, "manual_end")
                        // From and To write the details state and the text state together, so the
                        // saved text always matches the picked location's name.
                        ManualEndpointInput("From", manualFrom, manualStartDetails, locationChoices, locationsLoading, locationLoadError, onLoadLocations, "manual_from")
                        ManualEndpointInput("To", manualTo, manualEndDetails, locationChoices, locationsLoading, locationLoadError, onLoadLocations, "manual_to")
                        FormField("Purpose (optional)", manualPurpose.value, { manualPurpose.value = it }, "manual_purpose")
                        FormField("Note (optional)", manualNote.value, { manualNote.value = it }, "manual_note")
                        manualError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            PrimaryActionButton(onClick = ::saveManualJourney, modifier = Modifier.testTag("manual_save"), enabled = !saving) {
                                Text("Save manual journey")
                            }
                            // Cancel only hides the form. The fields keep their text until the
                            // next open resets or refills them.
                            TextButton(onClick = { showManualForm.value = false }) { Text("Cancel") }
                        }
                    }
                }
            }
        }
        // Journeys are addressed by index into journeyItems. Both lookups get the same list, and
        // MileageReportNullContentType gives every journey the same null content type.
        items(
            count = journeyItems.size,
            key = MileageReportItemKeyLookup({ (it as ReportJourneyItem).key }, journeyItems),
            contentType = MileageReportContentTypeLookup(MileageReportNullContentType, journeyItems),
        ) { index ->
            when (val item = journeyItems[index]) {
                is ReportJourneyItem.Copied -> {
                    val journey = item.journey
                    // A tap passes ignored as the new included value, so an ignored journey
                    // becomes included and an included one becomes ignored.
                    val ignored = journey.reviewState == JourneyReviewState.IGNORED
                    // Keyed on the journey, remember rebuilds the note and reason state when the
                    // caller supplies a changed journey, dropping unsaved edits. With an equal
                    // journey it keeps them across recompositions.
                    val noteState = remember(journey, CopiedNoteStateFactory(journey))
                    val reasonState = remember(journey, CopiedReasonStateFactory(journey))
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("copied_${journey.copiedJourneyId}")
                            .combinedClickable(
                                enabled = !saving,
                                onClick = { onSetCopiedJourneyIncluded(journey.copiedJourneyId, ignored) },
                                onLongClick = { journeyActionId.value = journey.copiedJourneyId },
                            ),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                    ) {
                        // MileageReportCardContent returns the card's content lambda, which is
                        // called at once with the Card's ColumnScope.
                        MileageReportCardContent(
                            journey, ignored, noteState, reasonState, saving, onUpdateCopiedJourneyDetails, noteEditorId, journeyActionId,
                        )(this)
                        // The warning shows when this journey's sourceSmartJourneyId is in
                        // sharedSources, a set the caller supplies.
                        if (journey.sourceSmartJourneyId in sharedSources) {
                            Text(
                                "Also copied into another vehicle's report.",
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(start = cardPadding, end = cardPadding, bottom = cardPadding),
                            )
                        }
                    }
                }
                is ReportJourneyItem.Manual -> {
                    val journey = item.journey
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("manual_${journey.manualJourneyId}")
                            .combinedClickable(
                                enabled = !saving,
                                onClick = ManualIncludeToggleAction(onSetManualJourneyIncluded, journey),
                            ),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                    ) {
                        // Manual cards have only a tap action. Editing and deleting go through
                        // ManualJourneyCardContent, which gets the same form states used above.
                        ManualJourneyCardContent(
                            journey = journey,
                            ignored = journey.reviewState == JourneyReviewState.IGNORED,
                            isSaving = saving,
                            editingId = editingId,
                            manualStart = manualStart,
                            report = report,
                            manualEnd = manualEnd,
                            manualFrom = manualFrom,
                            manualTo = manualTo,
                            manualStartDetails = manualStartDetails,
                            manualEndDetails = manualEndDetails,
                            manualPurpose = manualPurpose,
                            manualNote = manualNote,
                            manualError = manualError,
                            onLoadLocations = onLoadLocations,
                            showManualForm = showManualForm,
                            onSetManualIncluded = onSetManualJourneyIncluded,
                            onDeleteManual = onDeleteManualJourney,
                        )
                    }
                }
            }
        }
    }

    // The dialog exists only while journeyActionId matches a copied journey. The cleared value, or
    // an id whose journey has left copiedJourneys, shows nothing.
    copiedJourneys.firstOrNull { it.copiedJourneyId == journeyActionId.value }?.let { journey ->
        val id = journey.copiedJourneyId
        val ignored = journey.reviewState == JourneyReviewState.IGNORED
        // act closes the dialog before running the choice, so the note or endpoint editor that a
        // choice opens never sits under it.
        fun act(action: () -> Unit) {
            journeyActionId.value = ""
            action()
        }
        AlertDialog(
            onDismissRequest = { journeyActionId.value = "" },
            title = { Text("Journey actions") },
            text = {
                Column {
                    // This uses the same toggle rule as a tap on the card: the ignored flag is
                    // passed as the new included value.
                    TextButton(onClick = { act { onSetCopiedJourneyIncluded(id, ignored) } }, modifier = Modifier.testTag("copied_action_toggle")) {
                        Text(if (ignored) "Include" else "Ignore")
                    }
                    TextButton(onClick = { act { noteEditorId.value = id } }, modifier = Modifier.testTag("copied_action_note")) {
                        Text(if (ignored) "Edit note and ignore reason" else "Edit note")
                    }
                    // Each endpoint choice stores the journey id with true for the start or false
                    // for the destination.
                    TextButton(onClick = { act { endpointTarget = id to true } }) { Text("Edit journey start") }
                    TextButton(onClick = { act { endpointTarget = id to false } }) { Text("Edit journey destination") }
                    TextButton(onClick = { act { onOpenCopiedJourney(id) } }) { Text("Journey Summary") }
                }
            },
            confirmButton = { TextButton(onClick = { journeyActionId.value = "" }) { Text("Close") } },
        )
    }

    // The editor shows only while the target id still matches a copied journey, and dismissing it
    // clears endpointTarget.
    endpointTarget?.let { (id, start) ->
        copiedJourneys.firstOrNull { it.copiedJourneyId == id }?.let { journey ->
            JourneyEndpointEditor(
                journey = journey,
                start = start,
                rows = locationChoices,
                loading = locationsLoading,
                loadError = locationLoadError,
                onLoad = onLoadLocations,
                onSave = onSaveEndpoint,
                onDismiss = { endpointTarget = null },
                onOpenCapturedGpsMap = { url -> openMapUrl(context, url) },
            )
        }
    }
}

/** A typed name and, once a saved location is picked, its details, kept together. */
@Composable
private fun ManualEndpointInput(
    label: String,
    text: MutableState<String>,
    details: MutableState<EndpointDetails?>,
    rows: List<LocationReference>,
    loading: Boolean,
    error: String?,
    onRetry: () -> Unit,
    tag: String,
) {
    // With nothing picked, the input shows details built from the typed name alone. Any change
    // stores the new details and copies their name into text, and a null name becomes empty text.
    EndpointInput(
        label = label,
        details = details.value ?: EndpointDetails(name = text.value),
        onChange = {
            details.value = it
            text.value = it.name.orEmpty()
        },
        rows = rows,
        loading = loading,
        error = error,
        onRetry = onRetry,
        tag = tag,
    )
}

/** One pending Activity change with the decisions its kind allows. */
@Composable
private fun ReviewCandidateCard(
    candidate: ActivityReviewCandidate,
    saving: Boolean,
    onAcceptNewActivity: (String) -> Unit,
    onDeclineNewActivity: (String) -> Unit,
    onUseRevisedActivity: (String) -> Unit,
    onKeepHistoricalActivity: (String) -> Unit,
) {
    val id = candidate.reviewCandidateId
    Card(
        modifier = Modifier.fillMaxWidth().testTag("candidate_$id"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                when (candidate.kind) {
                    ActivityReviewCandidateKind.NEW -> "New Activity journey"
                    ActivityReviewCandidateKind.REVISED -> "Revised Activity journey"
                    ActivityReviewCandidateKind.SOURCE_DELETED -> "Activity journey no longer recorded"
                },
                fontWeight = FontWeight.SemiBold,
            )
            // A missing start or end name shows as "Unknown start" or "Unknown end".
            Text("${candidate.startLocationName ?: "Unknown start"} → ${candidate.finalLocationName ?: "Unknown end"}")
            Text(
                "${Instant.ofEpochMilli(candidate.startTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter)} to " +
                    Instant.ofEpochMilli(candidate.endTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter),
                style = MaterialTheme.typography.bodySmall,
            )
            Text(candidate.changeReason, style = MaterialTheme.typography.bodySmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // NEW chooses between adding and declining, and REVISED between the revised and
                // the historical copy. SOURCE_DELETED offers only keeping the historical copy,
                // through the same onKeepHistoricalActivity that REVISED uses.
                when (candidate.kind) {
                    ActivityReviewCandidateKind.NEW -> {
                        TextButton(onClick = { onAcceptNewActivity(id) }, enabled = !saving) { Text("Add to report") }
                        TextButton(onClick = { onDeclineNewActivity(id) }, enabled = !saving) { Text("Decline") }
                    }
                    ActivityReviewCandidateKind.REVISED -> {
                        TextButton(onClick = { onUseRevisedActivity(id) }, enabled = !saving) { Text("Use revised") }
                        TextButton(onClick = { onKeepHistoricalActivity(id) }, enabled = !saving) { Text("Keep historical") }
                    }
                    ActivityReviewCandidateKind.SOURCE_DELETED ->
                        TextButton(onClick = { onKeepHistoricalActivity(id) }, enabled = !saving) { Text("Keep historical") }
                }
            }
        }
    }
}
