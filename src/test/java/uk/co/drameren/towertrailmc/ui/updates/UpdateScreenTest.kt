/*
 * Checks app updates end to end against an update server process started once for the whole class.
 * startServer writes a release APK with its properties file and one site package into a temporary
 * directory, starts the server over it and reads the address the server prints. The UI tests type
 * that address into Settings, check for updates and open the site package in Location packages
 * with its code. One test calls UpdateViewModel directly to show that a site download is refused
 * once the published file stops matching the catalogue that check read. stopServer ends the
 * process and deletes the directory.
 */
package uk.co.drameren.towertrailmc.ui.updates

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.AppHost
import uk.co.drameren.towertrailmc.MainActivity
import uk.co.drameren.towertrailmc.provisioning.builder.LocationPackageGenerator
import uk.co.drameren.towertrailmc.provisioning.builder.LocationWorkbookReader
import uk.co.drameren.towertrailmc.tracking.waitUntil
import uk.co.drameren.towertrailmc.ui.answerPersonalSetupOffer
import uk.co.drameren.towertrailmc.ui.openFromMenu
import uk.co.drameren.towertrailmc.ui.sampleWorkbook
import uk.co.drameren.towertrailmc.ui.waitForNode
import uk.co.drameren.towertrailmc.ui.waitForTag

/** App updates through Settings (and UpdateViewModel's download rule), against the update-server stand-in (stubs/updates/UpdateServer.java, its own process). */
@RunWith(RobolectricTestRunner::class)
class UpdateScreenTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppHost()).around(compose)

    /**
     * These are the steps shared by the UI tests, and the installed version they see is 1.0.
     */
    private fun openUpdates() {
        answerPersonalSetupOffer()
        compose.waitForTag("menu_button")
        compose.openFromMenu("settings")
        compose.onNode(hasTestTag("settings_updates")).performClick()
        compose.waitForTag("update_address")
        compose.onNode(hasText("Installed version 1.0")).assertExists()
    }

    @Test
    fun findsTheUpdateAndOpensItsSitePackageInLocationPackages() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openUpdates()
            compose.onNode(hasTestTag("update_address")).performTextInput(address)
            compose.onNode(hasTestTag("update_check")).performClick()
            compose.waitForTag("update_release")
            // The published release's versionName 2.0 is what the screen reports as available.
            compose.onNode(hasText("Version 2.0 is available.")).assertExists()
            compose.onNode(hasTestTag("update_download")).assertExists()
            compose.onNode(hasTestTag("updates_list")).performScrollToNode(hasText("Open in Location packages"))
            compose.onNode(hasText("Open in Location packages")).performClick()
            // The downloaded package waits for its installation code, as a chosen file would.
            compose.waitForTag("location_package_code")
            compose.onNode(hasText("Selected: Depots.ttloc")).assertExists()
            // Installed with its code, as a chosen file would be.
            compose.onNode(hasTestTag("location_package_code")).performTextInput(SITE_CODE)
            // SITE_CODE is the code the package was generated with in startServer, so unlocking
            // succeeds and leads to the confirm step.
            compose.onNode(hasTestTag("location_package_unlock")).performClick()
            compose.waitForTag("location_package_confirm")
            compose.onNode(hasTestTag("location_package_confirm")).performClick()
            // North Depots is the product name that startServer passed to newProduct.
            compose.waitForNode(hasText("North Depots is installed and ready."))
        }
    }

    @Test
    fun aSitePackageIsDownloadedOnlyWhileItMatchesTheCatalogue() {
        // Built from the application context with no activity, so the download rule can be called
        // directly.
        val viewModel = UpdateViewModelFactory(ApplicationProvider.getApplicationContext()).create(UpdateViewModel::class.java)
        viewModel.editAddress(address)
        viewModel.check()
        waitUntil { !viewModel.uiState.value.busy }
        // siteDownload returns a function that fetches the file each time it is called, and
        // single() expects exactly one site in the catalogue.
        val download = viewModel.siteDownload(viewModel.uiState.value.sites.single())!!
        val site = File(published, "Depots.ttloc")
        val original = site.readBytes()
        // While the file is unchanged, the download returns exactly the published bytes.
        assertArrayEquals(original, runBlocking { download() })
        try {
            // The server's file changes after the catalogue was read: longer, then the same size with other bytes.
            site.appendBytes(byteArrayOf(1))
            assertRefused("The server file exceeds its expected size.") { runBlocking { download() } }
            // XOR with 1 flips the lowest bit of the last byte, which keeps the size but changes
            // the content.
            site.writeBytes(original.copyOf().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() })
            assertRefused("The download did not match the catalogue. Check for updates and try again.") { runBlocking { download() } }
        } finally {
            // The file is restored even when an assertion fails, because every test in the class
            // shares the published directory.
            site.writeBytes(original)
        }
    }

    private fun assertRefused(message: String, block: () -> Unit) {
        // runCatching captures whatever is thrown, and the check needs both the UpdateFailure type
        // and the exact message.
        val failure = runCatching(block).exceptionOrNull()
        assertTrue("$failure", failure is UpdateFailure && failure.message == message)
    }

    @Test
    fun aPlainHttpAddressShowsTheViewModelsMessage() {
        ActivityScenario.launch(MainActivity::class.java).use {
            openUpdates()
            // A plain http address is answered with the HTTPS message, and no release section
            // appears.
            compose.onNode(hasTestTag("update_address")).performTextInput("http://updates.example.com")
            compose.onNode(hasTestTag("update_check")).performClick()
            compose.onNode(
                hasTestTag("update_message") and
                    hasText("Enter the update server's HTTPS address, such as https://updates.example.com."),
            ).assertExists()
            compose.onNode(hasTestTag("update_release")).assertDoesNotExist()
        }
    }

    companion object {
        private const val SITE_CODE = "site-code-0123"
        /**
         * These are set once in startServer and read by every test, hence lateinit in the
         * companion.
         */
        private lateinit var published: File
        private lateinit var server: Process
        private lateinit var address: String

        @BeforeClass
        @JvmStatic
        fun startServer() {
            published = Files.createTempDirectory("update-server").toFile()
            // The publisher's release, signed like the installed app, and one site package.
            val apk = File(published, "towertrail-2.apk").apply { writeBytes("release 2".toByteArray()) }
            // The properties file sits beside the APK, named after it with .properties added, and
            // gives the release's id, version and signer digest.
            File("${apk.path}.properties").writeText(
                "applicationId=uk.co.drameren.towertrailmc\nversionCode=2\nversionName=2.0\n" +
                    "signerSha256=${AppHost.certificateSha256}\n",
            )
            // The site package is built from the sample workbook as the product North Depots and
            // locked with SITE_CODE, which the UI test types later.
            File(published, "Depots.ttloc").writeBytes(
                LocationPackageGenerator.create(
                    LocationWorkbookReader.read(sampleWorkbook()),
                    LocationPackageGenerator.newProduct("North Depots", "towertrail-test", "TowerTrail test"),
                    SITE_CODE.toCharArray(),
                ),
            )
            // The key is the one stubs/https-keys.sh made for every stand-in; the test JVM trusts it.
            server = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "stubs/updates/UpdateServer.java", published.path,
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // readLine blocks until the server prints its first line, so no test starts before the
            // server is listening. The address is whatever follows the words listening on.
            address = server.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Closing its standard input ends the server.
            server.outputStream.close()
            // waitFor blocks until the process exits, so the directory is not deleted while the
            // server still reads from it.
            server.waitFor()
            published.deleteRecursively()
        }
    }
}
