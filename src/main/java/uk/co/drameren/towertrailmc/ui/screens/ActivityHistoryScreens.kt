/*
 * Shows the activity history screen and a single journey's summary screen, built from an
 * ActivityUiState snapshot. ActivityScreen turns a typed date into a one-day millisecond window.
 * It filters the raw transitions and Travel/Stop rows by that window, and the Smart Journeys by
 * their reporting-date text, then shows them as collapsible lists. ActivityJourneyDetailScreen
 * rebuilds a journey's ordered TRAVEL rows from the membership entries. It takes its endpoints
 * from the first and last of those rows and falls back to database locations found by stable key.
 * The helpers at the end format coordinates and London-zone times, and open map intents whose
 * failures are swallowed.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.net.toUri
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale
import uk.co.drameren.towertrailmc.data.activity.RawActivityTransitionEntity
import uk.co.drameren.towertrailmc.data.activity.SmartJourneyEntity
import uk.co.drameren.towertrailmc.data.activity.TravelStopEntryEntity
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.domain.time.ActivityDiagnosticDayPolicy
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.activity.ActivityUiState

/**
 * The state is held as saveable text and flags, and the derived lists are cached with remember
 * keys. As a result, typing a date recomputes only the filters that depend on it, and a refresh of
 * activityState recomputes only the lists it changed.
 */
@Composable
fun ActivityScreen(
    activityState: ActivityUiState,
    tracking: TrackingStatus,
    onForceRebuild: () -> Unit,
    onRefreshActivityState: () -> Unit,
    onToggleTracking: () -> Unit,
    onOpenSetup: () -> Unit,
    onOpenJourney: (String, String) -> Unit,
) {
    // The date is kept as raw text, not a parsed date, so a half-typed value can sit in the field.
    // It starts as the diagnostic policy's date for the current instant, rendered with toString,
    // so that toIsoDateOrNull can parse it back.
    var selectedDate by rememberSaveable {
        mutableStateOf(ActivityDiagnosticDayPolicy.dateFor(Instant.now()).toString())
    }
    // Only the Smart Journeys section starts expanded. The raw and Travel/Stop diagnostic lists
    // stay collapsed until they are toggled.
    var showRaw by rememberSaveable { mutableStateOf(false) }
    var showTravelStops by rememberSaveable { mutableStateOf(false) }
    var showSmartJourneys by rememberSaveable { mutableStateOf(true) }

    // The window runs from the policy's start up to, but not including, endExclusive, so an event
    // at exactly endExclusive belongs to the next day. If the text does not parse, for example
    // while the month is only partly typed, the range is LongRange.EMPTY and no raw or Travel/Stop
    // row matches.
    val dateMillis =
        remember(selectedDate) {
            selectedDate.trim().toIsoDateOrNull()?.let { date ->
                val window = ActivityDiagnosticDayPolicy.windowFor(date)
                window.start.toEpochMilli()..<window.endExclusive.toEpochMilli()
            } ?: LongRange.EMPTY
        }
    // Raw transitions in the day's window are shown newest first. The list is recomputed only when
    // the transitions or the window change.
    val rawForDate =
        remember(activityState.rawTransitions, dateMillis) {
            activityState.rawTransitions
                .filter { it.eventTimeEpochMillis in dateMillis }
                .sortedByDescending { it.eventTimeEpochMillis }
        }
    // A Travel/Stop row is placed in a day by its start time alone, so a row that started before
    // the window but ended inside it is left out.
    val stopsForDate =
        remember(activityState.travelStops, dateMillis) {
            activityState.travelStops
                .filter { it.startTimeEpochMillis in dateMillis }
                .sortedByDescending { it.startTimeEpochMillis }
        }
    // Journeys are matched by exact text equality between activityReportingDate and the trimmed
    // field, not by the millisecond window. So this list does not depend on the text parsing as a
    // date. Unlike the two lists above, it is ordered oldest first.
    val journeysForDate =
        remember(activityState.smartJourneys, selectedDate) {
            activityState.smartJourneys
                .filter { it.activityReportingDate == selectedDate.trim() }
                .sortedBy { it.startTimeEpochMillis }
        }

    // This runs on every resume, including the first one, so data written while the screen was in
    // the background is reloaded. There is nothing to undo on pause.
    LifecycleResumeEffect(Unit) {
        onRefreshActivityState()
        onPauseOrDispose {}
    }

    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize()
                .imePadding()
                .testTag("activity_screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Activity history",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                CompactTrackingStatusControl(status = tracking, onToggle = onToggleTracking, onOpenSetup = onOpenSetup)
            }
        }
        item {
            OutlinedButton(
                onClick = onOpenSetup,
                modifier = Modifier.fillMaxWidth().testTag("open_activity_setup"),
            ) {
                Text("Activity setup")
            }
        }
        item {
            // hasSavedData is true when any of the three filtered lists for the typed date has
            // rows.
            DateEntryField(
                label = "Activity Diagnostic Date",
                value = selectedDate,
                onValueChange = { selectedDate = it },
                testTag = "activity_diagnostic_date",
                hasSavedData = rawForDate.isNotEmpty() || stopsForDate.isNotEmpty() || journeysForDate.isNotEmpty(),
            )
        }
        item {
            // The counts come from the filtered lists, so they stay correct while a section is
            // collapsed.
            Text(
                "${journeysForDate.size} Smart Journey(s) · ${stopsForDate.size} Travel/Stop row(s) · ${rawForDate.size} raw transition(s)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        item {
            OutlinedButton(
                onClick = { showSmartJourneys = !showSmartJourneys },
                modifier = Modifier.fillMaxWidth().testTag("toggle_smart_journeys"),
            ) {
                // The suffix shows "−" while the list is expanded and "+" while it is collapsed.
                Text("Smart journeys · ${journeysForDate.size} ${if (showSmartJourneys) "−" else "+"}")
            }
        }
        if (showSmartJourneys) {
            // The key combines runId with the journey id, so equal journey ids from different runs
            // stay distinct. LazyColumn throws on duplicate keys, so each pair must be unique
            // within the day.
            items(journeysForDate, key = { "${it.runId}:${it.smartJourneyId}" }) { journey ->
                SmartJourneyRow(journey = journey, onOpenJourney = onOpenJourney)
            }
        }
        item {
            OutlinedButton(
                onClick = { showTravelStops = !showTravelStops },
                modifier = Modifier.fillMaxWidth().testTag("toggle_travel_stops"),
            ) {
                Text(if (showTravelStops) "Hide Travel/Stop diagnostics" else "Show Travel/Stop diagnostics")
            }
        }
        if (showTravelStops) {
            // The key pairs runId with derivedEntryId for the same reason as the journey keys:
            // they must be unique among the day's rows.
            items(stopsForDate, key = { "${it.runId}:${it.derivedEntryId}" }) { stop ->
                TravelStopRow(stop)
            }
        }
        item {
            OutlinedButton(
                onClick = { showRaw = !showRaw },
                modifier = Modifier.fillMaxWidth().testTag("toggle_raw_transitions"),
            ) {
                Text(if (showRaw) "Hide raw transitions" else "Show raw transitions")
            }
        }
        if (showRaw) {
            // Raw rows are keyed by eventId alone, so eventId must be unique among the transitions
            // shown for the day.
            items(rawForDate, key = { it.eventId }) { event ->
                RawTransitionRow(event)
            }
        }
        item {
            // The stale notice sits above the rebuild button. The button is disabled while
            // isRebuilding is true, so a second rebuild cannot be started from here until the
            // first one reports back.
            if (activityState.derivedOutputStale) {
                Text("Activity rebuild available. The last published generation remains usable.", color = MaterialTheme.colorScheme.tertiary)
            }
            activityState.rebuildMessage?.let { Text(it) }
            Button(
                onClick = onForceRebuild,
                modifier = Modifier.fillMaxWidth().testTag("activity_force_rebuild"),
                enabled = !activityState.isRebuilding,
            ) {
                Text(if (activityState.isRebuilding) "Rebuilding…" else "Force rebuild Activity")
            }
        }
    }
}

/**
 * Nothing below is cached except the reference map, so the membership join and endpoint choice are
 * recomputed on every recomposition of this screen.
 */
@Composable
fun ActivityJourneyDetailScreen(
    journey: SmartJourneyEntity,
    activityState: ActivityUiState,
    locationReferences: List<LocationReference>,
) {
    val context = LocalContext.current
    // Sorting by sequenceIndex puts the members in journey order, which is what makes firstOrNull
    // and lastOrNull below mean the first and last legs.
    val members =
        activityState.membership
            .filter { it.runId == journey.runId && it.smartJourneyId == journey.smartJourneyId }
            .sortedBy { it.sequenceIndex }
    // Rows are limited to the journey's run, because derivedEntryId is paired with runId
    // elsewhere. If ids repeat within the run, associateBy keeps the last row for each id.
    val rowsById = activityState.travelStops.filter { it.runId == journey.runId }.associateBy { it.derivedEntryId }
    // Members with no matching row are dropped, and only TRAVEL entries are kept, in sequence
    // order. Stop rows therefore never supply endpoint GPS.
    val travel = members.mapNotNull { rowsById[it.derivedEntryId] }.filter { it.entryType == "TRAVEL" }
    val firstTravel = travel.firstOrNull()
    val lastTravel = travel.lastOrNull()
    // The lookup map is rebuilt only when the reference list instance changes. If references share
    // a stableKey, the last one wins.
    val databaseByStableKey =
        remember(locationReferences) {
            locationReferences.associateBy { it.stableKey }
        }
    // A null location key skips the lookup, so the database side of the card shows as unavailable.
    val startDatabase = journey.startLocationKey?.let(databaseByStableKey::get)
    val endDatabase = journey.finalLocationKey?.let(databaseByStableKey::get)
    // Captured GPS from the first travel leg wins only when both latitude and longitude are
    // present. For example, a leg with a latitude but a null longitude makes coordinatePair return
    // null, and the database coordinates are used instead.
    val routeStart = firstTravel?.startGpsLatitude.coordinatePair(firstTravel?.startGpsLongitude) ?: startDatabase?.let { it.latitude to it.longitude }
    // The end is chosen independently of the start, so a route can join a captured GPS start to a
    // database end, or the reverse.
    val routeEnd = lastTravel?.endGpsLatitude.coordinatePair(lastTravel?.endGpsLongitude) ?: endDatabase?.let { it.latitude to it.longitude }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("journey_detail_list"),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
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
                // The whole-journey map button appears only when both endpoints resolved from one
                // source or the other.
                if (routeStart != null && routeEnd != null) {
                    MapIconButton(
                        contentDescription = "Open whole journey in Google Maps",
                        onClick = { openExternalRoute(context, routeStart, routeEnd) },
                        testTag = "journey_route_map",
                    )
                }
            }
            Text("${formatHistoryTime(journey.startTimeEpochMillis)} – ${formatHistoryTime(journey.endTimeEpochMillis)}")
        }
        item {
            // The start card uses the first travel leg's start fix, and the end card below uses
            // the last leg's end fix. A single-leg journey uses both ends of the same row.
            JourneyEndpointCard(
                title = "Journey start",
                locationName = journey.startLocationName,
                capturedLatitude = firstTravel?.startGpsLatitude,
                capturedLongitude = firstTravel?.startGpsLongitude,
                accuracyMeters = firstTravel?.startGpsAccuracyMeters,
                fixTimeEpochMillis = firstTravel?.startGpsFixTimeEpochMillis,
                quality = firstTravel?.startGpsQuality,
                database = startDatabase,
                context = context,
                idPrefix = "journey_start",
            )
        }
        item {
            JourneyEndpointCard(
                title = "Journey end",
                locationName = journey.finalLocationName,
                capturedLatitude = lastTravel?.endGpsLatitude,
                capturedLongitude = lastTravel?.endGpsLongitude,
                accuracyMeters = lastTravel?.endGpsAccuracyMeters,
                fixTimeEpochMillis = lastTravel?.endGpsFixTimeEpochMillis,
                quality = lastTravel?.endGpsQuality,
                database = endDatabase,
                context = context,
                idPrefix = "journey_end",
            )
        }
        item {
            HistoryStatusCard(title = "Assessment", detail = journey.assessmentReason, status = journey.assessment)
        }
        item { ListEndSpacer() }
    }
}

/**
 * Shows what the phone captured next to what the location database matched, so the two can be
 * compared and each opened separately on a map.
 */
@Composable
private fun JourneyEndpointCard(
    title: String,
    locationName: String?,
    capturedLatitude: Double?,
    capturedLongitude: Double?,
    accuracyMeters: Float?,
    fixTimeEpochMillis: Long?,
    quality: String?,
    database: LocationReference?,
    context: Context,
    idPrefix: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
            Text("Interpreted location: ${locationName ?: "Unknown"}")
            if (capturedLatitude != null && capturedLongitude != null) {
                Text("Captured GPS: ${capturedLatitude.coordinate()}, ${capturedLongitude.coordinate()}")
            } else {
                Text("Captured GPS: Unavailable")
            }
            // There are three cases: a reference was matched; a name was interpreted but no
            // reference with that key is installed; or nothing is known at all.
            if (database != null) {
                Text("Database location: ${database.siteName}")
                // A blank postcode is shown as Unavailable rather than as an empty value.
                Text("Database postcode: ${database.postcode.ifBlank { "Unavailable" }}")
            } else if (locationName != null) {
                Text("Database location: Unavailable in the current installed databases")
                Text("Database postcode: Unavailable")
            } else {
                Text("Database location: Unavailable")
                Text("Database postcode: Unavailable")
            }
            val qualityText = quality ?: "UNKNOWN"
            // Accuracy is truncated by toInt, not rounded, so 12.9 m shows as "±12 m". Missing
            // accuracy or fix-time parts are left out rather than shown as placeholders.
            Text(
                "GPS quality: $qualityText" +
                    (accuracyMeters?.let { " · ±${it.toInt()} m" } ?: "") +
                    (fixTimeEpochMillis?.let { " · ${formatHistoryTime(it)}" } ?: ""),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A map button is offered only for a source that has coordinates. Test tags come
                // from idPrefix, for example "journey_start_captured_map".
                if (capturedLatitude != null && capturedLongitude != null) {
                    MapIconButton(
                        contentDescription = "Open captured GPS in Google Maps",
                        onClick = { openExternalMap(context, capturedLatitude, capturedLongitude, "$title captured GPS") },
                        testTag = "${idPrefix}_captured_map",
                    )
                }
                if (database != null) {
                    MapIconButton(
                        contentDescription = "Open database location in Google Maps",
                        onClick = { openExternalMap(context, database.latitude, database.longitude, database.siteName) },
                        testTag = "${idPrefix}_matched_map",
                    )
                }
            }
        }
    }
}

@Composable
private fun HistoryStatusCard(
    title: String,
    detail: String,
    status: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(status, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** One Smart Journey of the day; tapping it opens its Journey Summary. */
@Composable
private fun SmartJourneyRow(
    journey: SmartJourneyEntity,
    onOpenJourney: (String, String) -> Unit,
) {
    // Tapping a card passes runId and smartJourneyId, the same pair that makes up this journey's
    // list key.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("smart_journey_${journey.smartJourneyId}")
            .clickable { onOpenJourney(journey.runId, journey.smartJourneyId) },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                "${journey.startLocationName ?: "Unknown start"} → ${journey.finalLocationName ?: "Unknown end"}",
                fontWeight = FontWeight.SemiBold,
            )
            Text("${formatHistoryTime(journey.startTimeEpochMillis)} – ${formatHistoryTime(journey.endTimeEpochMillis)}")
            Text(journey.assessment, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Diagnostic row for one derived Travel or Stop entry. */
@Composable
private fun TravelStopRow(stop: TravelStopEntryEntity) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("travel_stop_${stop.derivedEntryId}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${stop.entryType} · ${stop.status}", fontWeight = FontWeight.SemiBold)
            // A row with no end time shows "open" in place of the end time.
            Text("${formatHistoryTime(stop.startTimeEpochMillis)} – ${stop.endTimeEpochMillis?.let(::formatHistoryTime) ?: "open"}")
            Text("GPS quality: ${stop.startGpsQuality} → ${stop.endGpsQuality}", style = MaterialTheme.typography.bodySmall)
            stop.diagnosticNote?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/** Diagnostic row for one raw activity transition as Play services delivered it. */
@Composable
private fun RawTransitionRow(event: RawActivityTransitionEntity) {
    Card(
        modifier = Modifier.fillMaxWidth().testTag("raw_transition_${event.eventId}"),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${activityHistoryName(event.activityType)} · ${transitionHistoryName(event.transitionType)}",
                fontWeight = FontWeight.SemiBold,
            )
            Text(formatHistoryTime(event.eventTimeEpochMillis), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Blank space below the last card of a list. */
@Composable
private fun ListEndSpacer() {
    Spacer(Modifier.fillMaxWidth().height(24.dp))
}

/** Google Maps directions from the start point to the end point. */
internal fun googleMapsDirectionsUrl(
    startLatitude: Double,
    startLongitude: Double,
    endLatitude: Double,
    endLongitude: Double,
): String =
    "https://www.google.com/maps/dir/?api=1&origin=${startLatitude.coordinate()},${startLongitude.coordinate()}" +
        "&destination=${endLatitude.coordinate()},${endLongitude.coordinate()}"

/**
 * Opens a single point, labelled with the given text, in a map app.
 */
private fun openExternalMap(
    context: Context,
    latitude: Double,
    longitude: Double,
    label: String,
) {
    // The label is URI-encoded so that spaces and reserved characters in site names do not break
    // the geo URI's query.
    val encoded = Uri.encode(label)
    val point = "${latitude.coordinate()},${longitude.coordinate()}"
    val uri = "geo:$point?q=$point($encoded)".toUri()
    // The Google Maps package is tried first. If no activity resolves that explicit intent, a
    // plain ACTION_VIEW intent lets any geo handler take it.
    val intent =
        Intent(Intent.ACTION_VIEW, uri)
            .setPackage(GOOGLE_MAPS_PACKAGE)
            .takeIf { it.resolveActivity(context.packageManager) != null }
            ?: Intent(Intent.ACTION_VIEW, uri)
    // If nothing handles the intent, the exception is swallowed and the tap does nothing, with no
    // message to the user.
    runCatching { context.startActivity(intent) }
}

private fun openExternalRoute(
    context: Context,
    start: Pair<Double, Double>,
    end: Pair<Double, Double>,
) {
    // The route is an https directions URL with no package set, so Maps or a browser can open it.
    val uri =
        googleMapsDirectionsUrl(
            startLatitude = start.first,
            startLongitude = start.second,
            endLatitude = end.first,
            endLongitude = end.second,
        ).toUri()
    // As with single points, a launch failure is swallowed silently.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/**
 * LocalDate.parse accepts only the ISO yyyy-MM-dd form. Anything else, including an empty string
 * or stray spaces, returns null instead of throwing.
 */
private fun String.toIsoDateOrNull(): LocalDate? =
    try {
        LocalDate.parse(this)
    } catch (_: DateTimeParseException) {
        null
    }

/**
 * The receiver is the latitude. A pair is built only when both values are non-null, so a
 * half-present fix counts as no fix.
 */
private fun Double?.coordinatePair(longitude: Double?): Pair<Double, Double>? = if (this != null && longitude != null) this to longitude else null

/**
 * Locale.ROOT keeps a dot as the decimal separator whatever the device locale is, so 51.5 becomes
 * "51.500000". A comma separator would corrupt the comma-joined coordinate pairs in map URIs.
 */
internal fun Double.coordinate(): String = String.format(Locale.ROOT, "%.6f", this)
private const val GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps"
/**
 * Neither formatter is given a locale, so month names follow the device's default locale.
 */
internal val displayDateTimeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm")
internal val historyDateFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMMM yyyy")
/**
 * All history times are shown in UK local time whatever the device zone is, with daylight-saving
 * offsets taken from the zone rules.
 */
internal val londonZone: ZoneId = ZoneId.of("Europe/London")

/**
 * The instant is converted into the London zone before formatting, so the same epoch value shows
 * the same text on every device.
 */
internal fun formatHistoryTime(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis).atZone(londonZone).format(displayDateTimeFormatter)

/**
 * Only five detected-activity codes have names. Any other code is shown as "UNKNOWN" followed by
 * its number, so unexpected values stay visible.
 */
internal fun activityHistoryName(type: Int): String =
    when (type) {
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.IN_VEHICLE -> "IN VEHICLE"
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.RUNNING -> "RUNNING"
        DetectedActivity.ON_BICYCLE -> "ON BICYCLE"
        else -> "UNKNOWN $type"
    }

/**
 * Only enter and exit have names. Any other code is shown as "UNKNOWN" followed by its number.
 */
internal fun transitionHistoryName(transition: Int): String =
    when (transition) {
        ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "ENTER"
        ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "EXIT"
        else -> "UNKNOWN $transition"
    }
