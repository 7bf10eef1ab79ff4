/*
 * Draws the body of a card for one copied journey: the route with an actions button, the time
 * range, the assessment, an endpoint notice, the included or ignored status and an inline editor.
 * All editable state lives in MutableState holders that the caller passes in. Tapping the actions
 * button writes this journey's copiedJourneyId into journeyActionIdState. The editor appears only
 * while noteEditorIdState holds that same ID. Saving reports the ID, note and reason through
 * onUpdateCopiedDetails and then clears the editor selection.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.util.Locale
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney

/**
 * The note and reason text are held by the caller, not by this class, so they are read only when
 * the user presses save.
 */
class MileageReportCardContent(
    private val journey: CopiedJourney,
    private val ignored: Boolean,
    private val copiedNoteState: MutableState<String>,
    private val copiedReasonState: MutableState<String>,
    private val isSaving: Boolean,
    private val onUpdateCopiedDetails: (String, String, String) -> Unit,
    private val noteEditorIdState: MutableState<String?>,
    private val journeyActionIdState: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // takeIf turns a blank annotation name into null, so the chain falls through. For example,
        // an annotation name of "  " shows startLocationName instead, and "Unknown start" appears
        // only when both are missing.
        val startDisplayName = journey.startAnnotation?.name?.takeIf { it.isNotBlank() }
            ?: journey.startLocationName
            ?: "Unknown start"
        val endDisplayName = journey.endAnnotation?.name?.takeIf { it.isNotBlank() }
            ?: journey.finalLocationName
            ?: "Unknown end"
        Column(
            modifier = Modifier.padding(cardPadding),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "$startDisplayName → $endDisplayName",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Start,
                )
                IconButton(
                    onClick = { journeyActionIdState.value = journey.copiedJourneyId },
                    modifier = Modifier
                        .testTag("copied_actions_${journey.copiedJourneyId}")
                        .semantics { contentDescription = "Manage copied imported journey" },
                    enabled = !isSaving,
                ) {
                    Icon(
                        imageVector = Icons.Filled.MoreVert,
                        contentDescription = null,
                    )
                }
            }
            Text(
                "${Instant.ofEpochMilli(journey.startTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter)} to ${Instant.ofEpochMilli(journey.endTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                journey.assessment.replace('_', ' ').lowercase(Locale.UK).replaceFirstChar { it.uppercase() },
            )
            // One notice covers both endpoints, so it shows when either one has a user annotation.
            if (journey.startAnnotation != null || journey.endAnnotation != null) {
                Text(
                    "User-named endpoint · original evidence retained",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                if (ignored) "Ignored" else "Included",
                color = if (ignored) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    positiveGreen
                },
                fontWeight = FontWeight.SemiBold,
            )
            // Inline editor shown only for the journey currently selected for note editing
            if (noteEditorIdState.value == journey.copiedJourneyId) {
                FormField(
                    label = "Journey note (optional)",
                    value = copiedNoteState.value,
                    onValueChange = { copiedNoteState.value = it },
                    testTag = "copied_note_${journey.copiedJourneyId}",
                )
                // The reason field is hidden for included journeys, but whatever copiedReasonState
                // holds is still sent on save.
                if (ignored) {
                    FormField(
                        label = "Ignore reason (optional)",
                        value = copiedReasonState.value,
                        onValueChange = { copiedReasonState.value = it },
                        testTag = "copied_reason_${journey.copiedJourneyId}",
                    )
                }
                PrimaryActionButton(
                    onClick = {
                        onUpdateCopiedDetails(
                            journey.copiedJourneyId,
                            copiedNoteState.value,
                            copiedReasonState.value,
                        )
                        noteEditorIdState.value = null
                    },
                    enabled = !isSaving,
                ) { Text("Save journey details") }
            }
        }
    }
}
