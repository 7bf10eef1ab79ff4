package uk.co.drameren.towertrailmc.ui

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.builder.LocationWorkbookWriter

/** Marks the personal-setup offer as answered, so it does not cover the screen under test. */
internal fun answerPersonalSetupOffer() {
    ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("personal_setup", Context.MODE_PRIVATE).edit().putBoolean("offered", true).commit()
}

@OptIn(ExperimentalTestApi::class)
internal fun ComposeTestRule.waitForNode(matcher: SemanticsMatcher, timeoutMillis: Long = 10_000) =
    waitUntilExactlyOneExists(matcher, timeoutMillis)

internal fun ComposeTestRule.waitForTag(tag: String) = waitForNode(hasTestTag(tag))

/** Opens a route from the app's menu, as a user does. */
internal fun ComposeTestRule.openFromMenu(route: String) {
    onNode(hasTestTag("menu_button")).performClick()
    onNode(hasTestTag("menu_$route")).performClick()
}

/** A one-location workbook, as a publisher fills in the template. */
internal fun sampleWorkbook(): ByteArray = LocationWorkbookWriter.prepared(
    listOf(
        LocationPackageRow(
            locationId = UUID.randomUUID().toString(),
            siteName = "North Depot",
            postcode = "SW1A 1AA",
            latitude = 51.501,
            longitude = -0.142,
            gateContinuationRadiusMeters = null,
            locationType = null,
            externalSiteId = null,
            sourceFlag = null,
        ),
    ),
)
