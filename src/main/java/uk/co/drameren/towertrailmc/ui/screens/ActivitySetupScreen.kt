/*
 * Renders the activity-tracking setup screen as a scrolling list of cards, each showing one
 * permission or readiness state and, where something is missing, a button that fixes it. The
 * button may request a runtime permission, open a system settings page, or call back to the host.
 * The screen keeps no state of its own and redraws from the tracking, provisioning and package
 * states passed in. Every permission launcher sends its result to onPermissionsChanged so the host
 * re-reads permissions. A refresh on every resume picks up changes made in system settings.
 */
package uk.co.drameren.towertrailmc.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import uk.co.drameren.towertrailmc.tracking.TrackingStatus
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesUiState
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningUiState

/**
 * Draws the whole setup list. The permission flags come from tracking.permissions, so a card only
 * changes after the host updates that object, either through onPermissionsChanged or through
 * onRefreshActivityState on resume.
 */
@Composable
fun ActivitySetupScreen(
    tracking: TrackingStatus,
    provisioningState: ProvisioningUiState,
    locationPackagesState: LocationPackagesUiState,
    onRefreshActivityState: () -> Unit,
    onPermissionsChanged: () -> Unit,
    onToggleTracking: () -> Unit,
    onRefreshRegistration: () -> Unit,
    onSetNotificationIndicatorEnabled: (Boolean) -> Unit,
) {
    val permissions = tracking.permissions
    // A package counts only if it is active and its storageState is exactly "READY". For example,
    // three installed packages with two active, one of which is not READY, give 1.
    val activePackages = locationPackagesState.packages.count { it.isActive && it.storageState == "READY" }
    val context = LocalContext.current
    // The launchers are registered during composition so they exist before any click. Each ignores
    // its grant result and only asks the host to re-read every permission.
    val activityPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        onPermissionsChanged()
    }
    // Coarse and fine are requested together, so the user may grant only approximate location. The
    // card then shows "Approximate" and keeps its Grant button.
    val foregroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        onPermissionsChanged()
    }
    val backgroundLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        onPermissionsChanged()
    }
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        onPermissionsChanged()
    }

    // The Unit key means this runs on every ON_RESUME, including the first one. Returning from a
    // settings page opened below therefore refreshes the cards. The pause callback is required by
    // the API and does nothing here.
    LifecycleResumeEffect(Unit) {
        onRefreshActivityState()
        onPauseOrDispose { }
    }

    // The 96dp bottom padding leaves extra room below the last card.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("activity_setup_screen"),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                text = "Activity tracking",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
            )
        }
        item {
            // Opening setup is a no-op here because this screen is Activity setup.
            TrackingStatusControl(
                status = tracking,
                onToggle = onToggleTracking,
                onOpenSetup = {},
            )
        }
        // Shows a Grant button only until activity recognition is reported as granted.
        item {
            SetupCard(
                title = "1. Physical Activity",
                detail = "Required for walking, running, cycling, still, and in-vehicle transitions.",
                status = if (permissions.activityRecognitionGranted) "Granted" else "Required",
                action = if (permissions.activityRecognitionGranted) null else "Grant",
                onAction = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10 and later need a runtime request for ACTIVITY_RECOGNITION.
                        activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                    } else {
                        // Below Android 10 no request is made, and the host only re-reads
                        // permissions.
                        onPermissionsChanged()
                    }
                },
                tag = "activity_permission",
            )
        }
        // The Grant button stays until fine location is granted, so a user with coarse-only
        // location can still upgrade to precise.
        item {
            SetupCard(
                title = "2. Foreground location",
                detail = when {
                    permissions.fineLocationGranted -> "Precise endpoint location is available."
                    permissions.coarseLocationGranted -> "Approximate location is granted; matching is degraded."
                    else -> "Used only for drive start/end evidence."
                },
                status = when {
                    permissions.fineLocationGranted -> "Precise"
                    permissions.coarseLocationGranted -> "Approximate"
                    else -> "Required for GPS"
                },
                action = if (permissions.fineLocationGranted) null else "Grant",
                onAction = {
                    foregroundLocationLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                        ),
                    )
                },
                tag = "foreground_location_permission",
            )
        }
        item {
            SetupCard(
                title = "3. Background location",
                detail = "Allows one bounded endpoint fix when a transition arrives in the background.",
                status = if (permissions.backgroundLocationGranted) "Granted" else "Not granted",
                action = if (permissions.backgroundLocationGranted) null else "Open settings",
                onAction = {
                    // Only Android 10 requests background location in-app; other versions go to app settings.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        backgroundLocationLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    } else {
                        // Returning from app settings does not call onPermissionsChanged. The
                        // change is seen through the resume refresh instead.
                        openAppSettings(context)
                    }
                },
                tag = "background_location_permission",
            )
        }
        // Opens the system list of battery optimisation settings rather than a prompt for this
        // app. As with app settings, the new state is seen on resume.
        item {
            SetupCard(
                title = "4. Battery optimisation",
                detail = "Unrestricted battery use improves delayed background callback and refresh reliability.",
                status = if (permissions.batteryOptimisationIgnored) "Unrestricted" else "Optimised",
                action = if (permissions.batteryOptimisationIgnored) null else "Review",
                onAction = {
                    context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                },
                tag = "battery_optimisation",
            )
        }
        // The switch and the permission are separate. The host stores the indicator preference
        // whether or not the notification permission is granted.
        item {
            NotificationSetupCard(
                enabled = tracking.notificationIndicatorEnabled,
                permissionGranted = permissions.notificationsGranted,
                onEnabledChange = onSetNotificationIndicatorEnabled,
                onGrant = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // POST_NOTIFICATIONS is a runtime permission only from Android 13. On
                        // older versions the host just re-reads permissions.
                        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        onPermissionsChanged()
                    }
                },
            )
        }
        // Summarises the registration state. The Refresh button is offered only while tracking is
        // expected to be on.
        item {
            SetupCard(
                title = "Registration diagnostics",
                detail = buildString {
                    append("Expected: ${if (tracking.expectedOn) "On" else "Off"}. ")
                    // Enum names are shown with underscores turned into spaces, so a name like A_B
                    // reads as "A B".
                    append("Registration: ${tracking.registrationState.name.replace('_', ' ')}.")
                    // When a last refresh result exists, it is appended after the registration
                    // text, separated by a space.
                    tracking.lastRefreshResult?.let { append(" $it") }
                },
                status = tracking.lastRefreshEpochMillis
                    ?.let { "Refreshed ${formatSetupTime(it)}" }
                    ?: "Not refreshed",
                action = if (tracking.expectedOn) "Refresh" else null,
                onAction = onRefreshRegistration,
                tag = "refresh_tracking",
            )
        }
        // Reads "Ready" only when at least one package is active and READY and a personal database
        // is present. This card has no button, so its onAction is never used.
        item {
            SetupCard(
                title = "Classification readiness",
                detail = "Location Packages: ${locationPackagesState.packages.size} installed; $activePackages Active. Personal: ${provisioningState.personalDatabase?.let { "Ready" } ?: "Missing"}",
                status = if (activePackages > 0 && provisioningState.personalDatabase != null) "Ready" else "Context incomplete",
                action = null,
                onAction = {},
                tag = "classification_readiness",
            )
        }
    }
}

/**
 * Opens this app's system details page, built from a package: URI of the running app.
 */
private fun openAppSettings(context: Context) {
    val uri = Uri.parse("package:${context.packageName}")
    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
}

/**
 * Draws one setup card with a title, detail, status and optional button. The button appears only
 * when action is non-null. Tag is applied to the button rather than the card, so a test can find
 * the button only while it is shown.
 */
@Composable
private fun SetupCard(
    title: String,
    detail: String,
    status: String,
    action: String?,
    onAction: () -> Unit,
    tag: String,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Column(
            modifier = Modifier.padding(cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(status, fontWeight = FontWeight.SemiBold)
            action?.let {
                // The action text itself becomes the button label.
                OutlinedButton(onClick = onAction, modifier = Modifier.testTag(tag)) {
                    Text(it)
                }
            }
        }
    }
}

/**
 * Draws the notification card with a switch for the ongoing tracking notification and a line for
 * the permission state. The switch is fully controlled: it shows enabled and reports taps to
 * onEnabledChange, so it only moves once the caller passes a new value.
 */
@Composable
private fun NotificationSetupCard(
    enabled: Boolean,
    permissionGranted: Boolean,
    onEnabledChange: (Boolean) -> Unit,
    onGrant: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("tracking_notification_setting"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
        ),
    ) {
        Column(
            modifier = Modifier.padding(cardPadding),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Tracking notification",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "Show an ongoing notification while tracking is enabled.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = onEnabledChange,
                    modifier = Modifier.testTag("tracking_notification_toggle"),
                )
            }
            Text(
                text = if (permissionGranted) {
                    "Notification permission granted"
                } else {
                    "Notification permission not granted"
                },
            )
            // A grant button is shown only when the user wants the notification but lacks the
            // permission. If the indicator is off, a missing permission is shown only as text.
            if (enabled && !permissionGranted) {
                OutlinedButton(
                    onClick = onGrant,
                    modifier = Modifier.testTag("tracking_notification_permission"),
                ) {
                    Text("Grant notification permission")
                }
            }
        }
    }
}

/**
 * Refresh times always use London time, whatever the device's own time zone is.
 */
private val setupLondonZone: ZoneId = ZoneId.of("Europe/London")
/**
 * The format shows the day without a leading zero, a short month name and 24-hour time, with no
 * year.
 */
private val setupDisplayFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm")

/**
 * Converts epoch milliseconds to a London wall-clock time for the diagnostics status line. The
 * pattern's month name depends on the default locale.
 */
private fun formatSetupTime(epochMillis: Long): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(setupLondonZone)
        .format(setupDisplayFormatter)
