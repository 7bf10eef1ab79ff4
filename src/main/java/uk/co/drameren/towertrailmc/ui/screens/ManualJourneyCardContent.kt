/*
 * Draws the body of a card for one manually entered journey. It shows a title, a route line, an
 * included or ignored status, and a row of three buttons. All three buttons are disabled while
 * isSaving is true. The edit button passes the journey, the report and every shared manual-form
 * state holder to EditManualJourneyAction. The other two buttons pass the journey and one callback
 * each to ManualIncludeToggleAction and ManualDeleteAction. Each click handler is kept with
 * remember, so it is rebuilt only when one of its keys changes.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uk.co.drameren.towertrailmc.domain.mileage.EndpointDetails
import uk.co.drameren.towertrailmc.domain.mileage.ManualJourney
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport

/**
 * The included or ignored status comes from the separate ignored flag, not from journey. Both the
 * status text and the toggle button's content follow that flag.
 */
@Composable
internal fun ColumnScope.ManualJourneyCardContent(
    journey: ManualJourney,
    ignored: Boolean,
    isSaving: Boolean,
    editingId: MutableState<String?>,
    manualStart: MutableState<String>,
    report: MileageReport,
    manualEnd: MutableState<String>,
    manualFrom: MutableState<String>,
    manualTo: MutableState<String>,
    manualStartDetails: MutableState<EndpointDetails?>,
    manualEndDetails: MutableState<EndpointDetails?>,
    manualPurpose: MutableState<String>,
    manualNote: MutableState<String>,
    manualError: MutableState<String?>,
    onLoadLocations: () -> Unit,
    showManualForm: MutableState<Boolean>,
    onSetManualIncluded: (String, Boolean) -> Unit,
    onDeleteManual: (String) -> Unit
) {
    Column(
        modifier = Modifier.padding(cardPadding),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only a null purpose falls back to "Manual Journey". An empty purpose string is shown as
        // an empty title.
        Text(
            journey.purpose ?: "Manual Journey",
            fontWeight = FontWeight.SemiBold
        )
        // Null endpoints are dropped before joining. For example, start "Leeds" with a null end
        // shows just "Leeds" with no arrow. With both endpoints null, the joined string is empty,
        // so the placeholder text appears instead.
        Text(
            listOfNotNull(journey.startLocationText, journey.endLocationText)
                .joinToString(" → ")
                .ifBlank { "No locations entered" }
        )
        // The muted onSurfaceVariant colour marks an ignored journey. positiveGreen marks an
        // included one.
        Text(
            text = if (ignored) "Ignored" else "Included",
            color = if (ignored) {
                MaterialTheme.colorScheme.onSurfaceVariant
            } else {
                positiveGreen
            },
            fontWeight = FontWeight.SemiBold
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                modifier = Modifier.testTag("manual_edit_${journey.manualJourneyId}"),
                onClick = remember(
                    editingId,
                    manualStart,
                    report,
                    manualEnd,
                    manualFrom,
                    manualTo,
                    manualStartDetails,
                    manualEndDetails,
                    manualPurpose,
                    manualNote,
                    manualError,
                    onLoadLocations,
                    showManualForm,
                    journey
                ) {
                    EditManualJourneyAction(
                        journey = journey,
                        report = report,
                        onLoadLocations = onLoadLocations,
                        editingId = editingId,
                        manualStart = manualStart,
                        manualEnd = manualEnd,
                        manualFrom = manualFrom,
                        manualTo = manualTo,
                        manualStartDetails = manualStartDetails,
                        manualEndDetails = manualEndDetails,
                        manualPurpose = manualPurpose,
                        manualNote = manualNote,
                        manualError = manualError,
                        showManualForm = showManualForm
                    )
                },
                enabled = !isSaving,
                content = editLabelContent
            )
            OutlinedButton(
                onClick = remember(onSetManualIncluded, journey) {
                    ManualIncludeToggleAction(
                        onSetManualIncluded = onSetManualIncluded,
                        journey = journey
                    )
                },
                enabled = !isSaving,
                content = manualStatusContent(ignored)
            )
            OutlinedButton(
                onClick = remember(onDeleteManual, journey) {
                    ManualDeleteAction(
                        onDeleteManual = onDeleteManual,
                        journey = journey
                    )
                },
                enabled = !isSaving,
                content = deleteLabelContent
            )
        }
    }
}
