/*
 * Draws two Compose screens: a review list of mileage reports that need attention, grouped by
 * accounting month, and a settings list of cards that lead to other screens. reviewQueue joins the
 * snapshot's vehicles, readings, activity states, copied journeys and manual journeys by id. It
 * flags each report and keeps only the flagged ones, newest first. ReviewScreen groups that queue
 * by YearMonth and keeps a saveable list of collapsed month keys that MonthToggle flips.
 * SettingsScreen only reads provisioning, location-package and tracking state and passes taps to
 * its callbacks; seven taps on the About card open developer tools.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import uk.co.drameren.towertrailmc.domain.mileage.CopiedJourney
import uk.co.drameren.towertrailmc.domain.mileage.JourneyReviewRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageReport
import uk.co.drameren.towertrailmc.domain.mileage.MileageRules
import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesUiState
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningUiState

@Composable
fun ReviewScreen(
    snapshot: MileageSnapshot,
    isChecking: Boolean,
    onRefresh: () -> Unit,
    onOpenReport: (String, String) -> Unit
) {
    // Recomputed only when the snapshot instance changes. groupBy keeps the order in which months
    // are first seen, and reviewQueue sorts newest first, so month groups also come out newest
    // first.
    val monthGroups = remember(snapshot) {
        reviewQueue(snapshot).groupBy { YearMonth.from(it.report.accountingDate) }
    }
    // The current month is judged in London time, so it does not depend on the device's zone.
    val currentMonth = YearMonth.now(ZoneId.of("Europe/London"))
    // Keyed on the joined month list, so the collapse state resets whenever the set of months
    // changes. After a reset every month except the current one starts collapsed. Keys are the
    // YearMonth.toString() strings that monthKey below also uses.
    var collapsedMonthKeys by rememberSaveable(monthGroups.keys.joinToString()) {
        mutableStateOf(monthGroups.keys.filterNot { it == currentMonth }.map { it.toString() })
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("review_queue"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                "Review orders unresolved work by month, with the newest first.",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        item {
            OutlinedButton(
                onClick = onRefresh,
                enabled = !isChecking,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("review_refresh")
            ) {
                Text(if (isChecking) "Checking reports…" else "Refresh all Activity comparisons")
            }
        }

        // Shows a single message when nothing in the snapshot was flagged.
        if (monthGroups.isEmpty()) {
            item { Text("No reports need review.", style = MaterialTheme.typography.titleMedium) }
        } else {
            for ((month, monthQueue) in monthGroups) {
                val monthKey = month.toString()
                // Read during composition; the onClick below captures this value, so each tap
                // flips the state as it was when the row was last drawn.
                val collapsed = monthKey in collapsedMonthKeys
                // The prefixed key keeps month headers apart from report items, whose keys are raw
                // report ids.
                item(key = "review_month_$monthKey") {
                    MonthToggle(
                        month = month,
                        count = monthQueue.size,
                        collapsed = collapsed,
                        testTagPrefix = "review",
                        onClick = {
                            collapsedMonthKeys = if (collapsed) {
                                // Removing deletes the key; adding only happens when the key is
                                // absent, so the list never holds the same month twice.
                                collapsedMonthKeys - monthKey
                            } else {
                                collapsedMonthKeys + monthKey
                            }
                        }
                    )
                }
                // A collapsed month shows only its header row, with the count still visible.
                if (!collapsed) {
                    // Items are keyed by report id, and LazyColumn rejects duplicate keys, so
                    // report ids must be unique across every expanded month.
                    items(monthQueue, key = { it.report.mileageReportId }) { item ->
                val issues = buildList {
                    // Labels follow the same four flags that reviewQueue filters on, so each item
                    // shows at least one label.
                    if (item.hasManualJourneyOverlap) add("manual journey overlap")
                    if (item.hasSmartSourceOverlap) add("shared Smart source")
                    if (item.isMultiDay) add("multi-day record")
                    // A missing activity state means the report has never been compared, not that
                    // the comparison failed.
                    if (item.activityState == null) add("needs Activity comparison")
                }
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("review_item")
                        .clickable {
                            // Vehicle id goes first, then report id; the whole card is the click
                            // target.
                            onOpenReport(item.report.vehicleId, item.report.mileageReportId)
                        },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    item.vehicle.registration,
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    item.report.accountingDate.toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // Every item in the queue gets the same error-coloured lozenge,
                            // because only flagged reports reach this list.
                            StatusLozenge(
                                text = "Review needed",
                                background = MaterialTheme.colorScheme.error,
                                content = MaterialTheme.colorScheme.onError
                            )
                        }
                        // Only the first issue is capitalised.
                        Text(
                            issues.joinToString(" • ").replaceFirstChar { it.uppercase() },
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Only a text cue; the click handler sits on the enclosing Card.
                            Text("Open report")
                        }
                    }
                }
            }
                }
            }
        }
    }
}

/** Header of one month group; tapping it collapses or expands the month. */
@Composable
internal fun MonthToggle(
    month: YearMonth,
    count: Int,
    collapsed: Boolean,
    testTagPrefix: String,
    onClick: () -> Unit
) {
    // The label shows the month name and four-digit year, the count, and then "+" when collapsed
    // or "−" when expanded, for example "· 3 +". The test tag uses the ISO yyyy-MM form of the
    // month, not the display text.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("${testTagPrefix}_month_$month")
    ) {
        Text("${month.format(monthToggleFormatter)} · $count ${if (collapsed) "+" else "−"}")
    }
}

/**
 * A fixed UK locale keeps month names in English whatever the device language is.
 */
private val monthToggleFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK)

/**
 * A 999.dp corner radius is larger than any label's height, so the surface is always drawn as a
 * pill.
 */
@Composable
private fun StatusLozenge(
    text: String,
    background: Color,
    content: Color
) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = background,
        contentColor = content
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
        )
    }
}

/**
 * Returns the Smart journey ids that were copied into reports of more than one vehicle. For
 * example, source S copied into report R1 of vehicle A and report R2 of vehicle B puts S in the
 * result. S copied into two reports that both belong to vehicle A does not.
 */
fun sharedVehicleSources(
    reports: List<MileageReport>,
    copies: List<CopiedJourney>
): Set<String> {
    val reportVehicle = reports.associate { it.mileageReportId to it.vehicleId }
    val sourceOwners = mutableMapOf<String, String>()
    val conflicts = mutableSetOf<String>()
    for (copy in copies) {
        // Copies whose report is not in the given list are skipped, so they can neither claim a
        // source nor conflict with one.
        val vehicleId = reportVehicle[copy.mileageReportId] ?: continue
        // The first vehicle seen for a source becomes its owner. putIfAbsent returns that earlier
        // owner, and any different vehicle marks a conflict; the set absorbs repeats from a third
        // vehicle.
        val previous = sourceOwners.putIfAbsent(copy.sourceSmartJourneyId, vehicleId)
        if (previous != null && previous != vehicleId) conflicts += copy.sourceSmartJourneyId
    }
    return conflicts
}

/**
 * Every report whose vehicle is known and that has at least one flag set becomes an item. Reports
 * with an unknown vehicle id are dropped.
 */
private fun reviewQueue(snapshot: MileageSnapshot): List<ReviewQueueItem> {
    // associateBy keeps the last entry when ids repeat, while groupBy below keeps every entry per
    // report.
    val vehiclesById = snapshot.vehicles.associateBy { it.vehicleId }
    val readingsById = snapshot.readings.associateBy { it.readingId }
    val statesByReportId = snapshot.activityStates.associateBy { it.mileageReportId }
    val journeysByReportId = snapshot.copiedJourneys.groupBy { it.mileageReportId }
    val manualByReportId = snapshot.manualJourneys.groupBy { it.mileageReportId }
    // Computed once over the whole snapshot, because sharing can only be seen across reports.
    val sharedSources = sharedVehicleSources(snapshot.reports, snapshot.copiedJourneys)

    // Reports whose vehicle id has no match are dropped here, before any flag is evaluated.
    return snapshot.reports.mapNotNull { report ->
            val vehicle = vehiclesById[report.vehicleId] ?: return@mapNotNull null
            val journeys = journeysByReportId[report.mileageReportId].orEmpty()
            val manualJourneys = manualByReportId[report.mileageReportId].orEmpty()
            // isMultiDay needs both the previous and the closing reading to be found; if either is
            // missing the chain yields null and "== true" turns it into false.
            ReviewQueueItem(
                report = report,
                vehicle = vehicle,
                activityState = statesByReportId[report.mileageReportId],
                hasManualJourneyOverlap = JourneyReviewRules.hasIncludedOverlap(journeys, manualJourneys),
                hasSmartSourceOverlap = journeys.any { it.sourceSmartJourneyId in sharedSources },
                isMultiDay = readingsById[report.previousReadingId]?.let { previous ->
                    readingsById[report.closingReadingId]?.let { closing ->
                        MileageRules.calculateReport(previous, closing).isMultiDayPeriod
                    }
                } == true
            )
        }.filter {
            // This list must stay in step with the issue labels built in ReviewScreen, or an item
            // could render with an empty issue line. sortedByDescending is stable, so reports on
            // the same date keep their snapshot order.
            it.activityState == null || it.hasManualJourneyOverlap || it.hasSmartSourceOverlap || it.isMultiDay
        }.sortedByDescending { it.report.accountingDate }
}
/**
 * Every card either reflects state passed in or forwards a tap; the screen holds no settings of
 * its own apart from the About tap counter.
 */
@Composable
fun SettingsScreen(
    provisioningState: ProvisioningUiState,
    locationPackagesState: LocationPackagesUiState,
    tracking: TrackingStatus,
    appVersion: String,
    onOpenDeveloperTools: () -> Unit,
    onOpenUpdates: () -> Unit,
    onOpenLocationPackages: () -> Unit,
    onOpenPrivateLocations: () -> Unit,
    onOpenActivitySetup: () -> Unit,
    onSetNotificationIndicatorEnabled: (Boolean) -> Unit,
    onPermissionsChanged: () -> Unit
) {
    // Plain remember, not saveable, so the count is lost whenever this composable leaves
    // composition or the activity is recreated.
    var aboutTapCount by remember { mutableIntStateOf(0) }
    // The grant result is ignored; onPermissionsChanged runs either way so the caller can re-read
    // permission state and update tracking.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { onPermissionsChanged() }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("settings_list"),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SettingsCard(
                title = "Check for updates",
                description = "Download app updates and protected site packages from your server.",
                status = "Open",
                modifier = Modifier
                    .testTag("settings_updates")
                    .clickable(onClick = onOpenUpdates)
            )
        }
        item { Text("Setup", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold) }
        item {
            SettingsCard(
                title = "Activity Setup",
                description = "Permissions, tracking registration, battery guidance, and classification readiness.",
                status = "Open",
                modifier = Modifier
                    .testTag("settings_activity_setup")
                    .clickable(onClick = onOpenActivitySetup)
            )
        }
        item {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_tracking_notification"),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Tracking notification", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                            Text("Show an ongoing notification while tracking is enabled.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Switch(
                            checked = tracking.notificationIndicatorEnabled,
                            onCheckedChange = onSetNotificationIndicatorEnabled,
                            modifier = Modifier.testTag("settings_tracking_notification_toggle")
                        )
                    }
                    Text(
                        if (tracking.permissions.notificationsGranted) "Notification permission granted" else "Notification permission not granted"
                    )
                    // The prompt appears only while the indicator is switched on and the
                    // notification permission is missing.
                    if (tracking.notificationIndicatorEnabled && !tracking.permissions.notificationsGranted) {
                        Button(
                            onClick = {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                    // POST_NOTIFICATIONS is a runtime permission only from API 33
                                    // (Tiramisu). On older versions there is nothing to request,
                                    // so the code just asks the caller to re-check.
                                    notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                                } else onPermissionsChanged()
                            },
                            modifier = Modifier.testTag("settings_tracking_notification_permission")
                        ) { Text("Allow notifications") }
                    }
                }
            }
        }
        item {
            val packages = locationPackagesState.packages
            // A package counts only when it is active and its storage state is exactly "READY";
            // for example, 3 installed with one ready and active shows "3 installed; 1 active."
            // and "Ready".
            val activeReady = packages.count { it.isActive && it.storageState == "READY" }
            SettingsCard(
                title = "Location packages",
                description = if (packages.isEmpty()) "No reference-location packages installed." else "${packages.size} installed; $activeReady active.",
                status = if (activeReady > 0) "Ready" else "None active",
                modifier = Modifier
                    .testTag("settings_location_packages")
                    .clickable(onClick = onOpenLocationPackages)
            )
        }
        // A null personalDatabase means nothing has been imported; otherwise the description shows
        // its Home and other record counts.
        item {
            SettingsCard(
                title = "Personal locations",
                description = provisioningState.personalDatabase?.let { "${it.homeCount} Home and ${it.personalRoleCount} other Personal database records." } ?: "A protected Personal database has not been imported.",
                status = if (provisioningState.personalDatabase == null) "Missing" else "Ready",
                modifier = Modifier
                    .testTag("settings_private_locations")
                    .clickable(onClick = onOpenPrivateLocations)
            )
        }
        item {
            SettingsCard(
                title = "About and diagnostics",
                description = "TowerTrail MC for Android",
                status = appVersion,
                modifier = Modifier
                    .testTag("settings_about")
                    .clickable {
                        // Taps one to six change nothing visible. The seventh resets the counter
                        // to zero and opens developer tools, so a further seven taps are needed to
                        // open them again.
                        aboutTapCount += 1
                        if (aboutTapCount == 7) {
                            aboutTapCount = 0
                            onOpenDeveloperTools()
                        }
                    }
            )
        }
    }
}

/**
 * The caller's modifier comes before fillMaxWidth, so test tags and click handlers passed in cover
 * the full card width.
 */
@Composable
private fun SettingsCard(
    title: String,
    description: String,
    status: String,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The status pill sits to the right of the weighted text column, so long descriptions
            // wrap instead of pushing it off screen.
            StatusLabel(status)
        }
    }
}

/**
 * Same pill shape as StatusLozenge, but it always uses the secondary container colours and
 * slightly larger padding.
 */
@Composable
private fun StatusLabel(text: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
        )
    }
}
