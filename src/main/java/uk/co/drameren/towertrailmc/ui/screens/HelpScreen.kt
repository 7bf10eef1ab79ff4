/*
 * Builds the in-app help page from a route-to-text table and fixed text. pageHelp maps each
 * AppRoute to its help paragraph and returns null for routes without one. HelpScreen shows an
 * introduction, then a titled section for every route that has help, in AppRoute.entries order.
 * After those come fixed sections on reviewing, confirming and exports, and the page ends with
 * AppInformationCard, which reads the installed version name from the package manager. Adding a
 * branch to pageHelp is enough for that route's help to appear on this page.
 */
package uk.co.drameren.towertrailmc.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import uk.co.drameren.towertrailmc.ui.navigation.AppRoute

/** Help text for a route, or null when the route has no help section. */
fun pageHelp(route: AppRoute): String? = when (route) {
    // Any route that falls to the else branch gets null and so is skipped by HelpScreen; each
    // string here is shown unchanged under its route's title.
    AppRoute.MILEAGE -> "The app collects phone-user journeys automatically when Activity tracker is enabled. Enter your vehicle's closing odometer reading to record mileage. Odometer readings determine the mileage; journeys describe it."
    AppRoute.ODOMETER_READINGS -> "View opening and closing readings for every vehicle. Select a reading to view or edit it. Changes are checked against earlier and later readings; affected reports require confirmation."
    AppRoute.ACTIVITY -> "Activity tracker records the phone user's activity and available GPS evidence. It does not identify the vehicle or calculate mileage. Diagnostic days run from 05:00 to 05:00 the following day. Missing permissions or GPS may leave incomplete evidence."
    AppRoute.REVIEW -> "Review journeys copied into each vehicle's mileage reports. Tap a journey to include or ignore it; hold it or use its actions to edit. Each report's copy is independent. New or revised Activity requires your decision before it changes a report. Edits save without an overall report confirmation."
    AppRoute.VEHICLE_DETAILS -> "Manage active and inactive vehicles. Registration and opening odometer are required. Other vehicle details are optional reference information. Inactive vehicles retain their mileage history."
    AppRoute.EXPORT -> "Monthly Report contains the selected vehicle's odometer mileage and Included journeys. Full app data export adds audit details and a separate Activity tracker \u2014 whole app folder for the selected dates. Phone-user Activity is not automatically assigned to that vehicle. Dates initially cover the previous completed calendar month; custom dates are remembered while this app session remains open. Exports may contain sensitive names and GPS information."
    else -> null
}

@Composable
fun HelpScreen() {
    // spacedBy puts 16 dp between items, not between Texts inside one item, so the heading and
    // intro at the top sit together while later headings and paragraphs, being separate items, are
    // spaced apart.
    LazyColumn(
        contentPadding = PaddingValues(pageMargin),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Text(
                "Activity and mileage",
                style = MaterialTheme.typography.headlineMedium
            )
            Text(
                "The app records mileage from odometer readings and describes it with phone activity. " +
                "All data is stored on this phone.",
                style = MaterialTheme.typography.bodyLarge
            )
        }
        // Sections follow the declaration order of AppRoute.entries; for example, if only MILEAGE
        // and EXPORT had help, two sections would appear in that enum order.
        AppRoute.entries
            .filter { pageHelp(it) != null }
            .forEach { route ->
                item {
                    Text(route.title, style = MaterialTheme.typography.titleLarge)
                    // checkNotNull cannot fail here because the filter above kept only routes
                    // whose pageHelp is non-null, and pageHelp returns the same text for the same
                    // route.
                    Text(
                        checkNotNull(pageHelp(route)),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        item { Text("Reviewing a report", style = MaterialTheme.typography.titleLarge) }
        item { Text("Select Include or Ignore for each recorded journey. Hold a journey or use its actions to edit it.") }
        item { Text("Confirming mileage", style = MaterialTheme.typography.titleLarge) }
        item { Text("Reports that are affected by changed readings or new Activity require confirmation before they change.") }
        item { Text("Exports", style = MaterialTheme.typography.titleLarge) }
        item { Text("Exports are created only when you choose and may contain sensitive names and GPS information.") }
        item { AppInformationCard() }
    }
}

/** The app's name, installed version and where its data is kept. */
@Composable
fun AppInformationCard() {
    val context = LocalContext.current
    // Flags 0 asks for basic package info only; versionName may be null, in which case "Version
    // unknown" is shown.
    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "unknown"
    // The test tag lets UI tests find this card.
    Card(modifier = Modifier.fillMaxWidth().testTag("app_information_card")) {
        Column(modifier = Modifier.padding(cardPadding), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("TowerTrail MC for Android", style = MaterialTheme.typography.titleMedium)
            Text("Version $version")
            Text("All data is stored on this phone.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
