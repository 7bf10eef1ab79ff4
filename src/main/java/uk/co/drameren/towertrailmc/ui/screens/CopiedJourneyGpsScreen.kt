/*
 * Shows a copied journey's time span, both endpoints and its assessment, with map buttons that
 * hand links to the system through openMapUrl. The screen reads the four nullable GPS coordinates
 * once and offers the whole-route button only when all four are present. CopiedEndpointCard draws
 * one endpoint, chosen by its start flag, and leaves that endpoint's own map button to
 * CapturedEndpointGpsButton, giving it a callback that opens whatever URL it passes. Both times
 * are epoch milliseconds formatted in londonZone with displayDateTimeFormatter.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import java.time.Instant
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney

/**
 * Journey Summary of a copied journey: each endpoint's name and captured GPS with its map link,
 * and the whole route when both ends have GPS.
 */
@Composable
fun CopiedJourneyGpsScreen(journey: CopiedJourney) {
    val context = LocalContext.current
    // Holding the coordinates in local vals lets the null check below smart-cast all four to
    // non-null inside the click lambda.
    val startLatitude = journey.startGpsLatitude
    val startLongitude = journey.startGpsLongitude
    val endLatitude = journey.endGpsLatitude
    val endLongitude = journey.endGpsLongitude
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("copied_journey_gps"),
        contentPadding = PaddingValues(pageMargin, pageMargin, pageMargin, 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Journey Summary",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // A route needs both ends. If any one coordinate is missing, for example a start
                // with GPS and an end without, no route button appears and only the endpoint cards
                // offer map links.
                if (startLatitude != null && startLongitude != null && endLatitude != null && endLongitude != null) {
                    MapIconButton(
                        contentDescription = "Open whole journey in Google Maps",
                        onClick = { openMapUrl(context, googleMapsDirectionsUrl(startLatitude, startLongitude, endLatitude, endLongitude)) },
                        testTag = "copied_journey_route_map",
                    )
                }
            }
            // Both instants are shown in londonZone rather than the device's zone, joined by an en
            // dash.
            Text(
                "${Instant.ofEpochMilli(journey.startTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter)} – " +
                    Instant.ofEpochMilli(journey.endTimeEpochMillis).atZone(londonZone).format(displayDateTimeFormatter)
            )
        }
        // The same card serves both endpoints; start decides which set of journey fields it reads.
        item { CopiedEndpointCard(journey, start = true, context = context) }
        item { CopiedEndpointCard(journey, start = false, context = context) }
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Assessment", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(journey.assessmentReason, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(journey.assessment, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Every value is chosen by start. The start side reads startLocationName and the startGps fields,
 * and the end side reads finalLocationName and the endGps fields.
 */
@Composable
private fun CopiedEndpointCard(journey: CopiedJourney, start: Boolean, context: Context) {
    val annotation = if (start) journey.startAnnotation else journey.endAnnotation
    val recordedName = if (start) journey.startLocationName else journey.finalLocationName
    val latitude = if (start) journey.startGpsLatitude else journey.endGpsLatitude
    val longitude = if (start) journey.startGpsLongitude else journey.endGpsLongitude
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (start) "Journey start" else "Journey end",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The button receives the journey and side, and opens whatever URL it passes back
                // through openMapUrl with this card's context.
                CapturedEndpointGpsButton(
                    journey = journey,
                    start = start,
                    testTag = if (start) "copied_journey_start_map" else "copied_journey_end_map",
                    onOpenCapturedGpsMap = { url -> openMapUrl(context, url) },
                )
            }
            // A null recorded name shows as "Unknown".
            Text("Recorded location: ${recordedName ?: "Unknown"}")
            // A null, empty or whitespace-only annotation name shows no line, so this line appears
            // only for a real name given in the report.
            annotation?.name?.takeIf { it.isNotBlank() }?.let { Text("Named in this report: $it") }
            // Coordinates print in Kotlin's default number format. If either one is null, the
            // whole pair reads as unavailable.
            Text(
                if (latitude != null && longitude != null) "Captured GPS: $latitude, $longitude"
                else "Captured GPS: Unavailable"
            )
        }
    }
}

/** Opens a map link in whichever app handles it; a tap with no such app does nothing. */
internal fun openMapUrl(context: Context, url: String) {
    // runCatching swallows any exception from startActivity, such as ActivityNotFoundException
    // when nothing handles the URI, so a failure shows no message.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, url.toUri())) }
}
