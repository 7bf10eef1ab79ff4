package uk.co.drameren.towertrailmc.ui.updates

import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.provisioning.LocationPackageCodec
import uk.co.drameren.towertrailmc.provisioning.LocationPackageRow
import uk.co.drameren.towertrailmc.provisioning.builder.BuilderWorkbook
import uk.co.drameren.towertrailmc.provisioning.builder.LocationPackageGenerator
import uk.co.drameren.towertrailmc.ui.awaitMain

/** App updates against the update-server stand-in (stubs/updates/UpdateServer.java, started here as its own process). */
@RunWith(RobolectricTestRunner::class)
class UpdateViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()

    @Before
    fun signInstalledApp() {
        // A device always reports the installed package's signer; Robolectric reports none.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(SIGNER))) }
    }

    @Test
    fun checksTheServerAndDownloadsOnlyASitePackageThatMatchesTheCatalogue() {
        val site = File(published, "Depots.ttloc").apply { writeBytes(sitePackage()) }
        val original = site.readBytes()
        val viewModel = UpdateViewModelFactory(app).create(UpdateViewModel::class.java)
        viewModel.editAddress(address)
        viewModel.check()
        awaitMain("the check") { !viewModel.uiState.value.busy }
        val state = viewModel.uiState.value
        assertEquals("Version 2.0 is available.", state.message)
        assertEquals(2L, state.update?.versionCode)
        assertEquals(listOf(SitePackage("Depots.ttloc", UpdateFile(sha256(original), original.size.toLong()))), state.sites)

        val download = viewModel.siteDownload(state.sites.single())!!
        assertArrayEquals(original, runBlocking { download() })
        assertTrue(LocationPackageCodec.isProtectedLocationPackage(original))

        // The server's file changes after the catalogue was read: longer, then the same size with other bytes.
        site.appendBytes(byteArrayOf(1))
        assertRefused("The server file exceeds its expected size.") { runBlocking { download() } }
        site.writeBytes(original.copyOf().also { it[it.size - 1] = (it.last().toInt() xor 1).toByte() })
        assertRefused("The download did not match the catalogue. Check for updates and try again.") { runBlocking { download() } }
    }

    @Test
    fun refusesAPlainHttpAddressThatIsNotLoopback() {
        val viewModel = UpdateViewModelFactory(app).create(UpdateViewModel::class.java)
        viewModel.editAddress("http://updates.example.com")
        viewModel.check()
        val state = viewModel.uiState.value
        assertEquals("Enter the update server's HTTPS address, such as https://updates.example.com.", state.message)
        assertTrue(!state.busy && state.sites.isEmpty())
    }

    private fun assertRefused(message: String, block: () -> Unit) {
        val failure = runCatching(block).exceptionOrNull()
        assertTrue("$failure", failure is UpdateFailure && failure.message == message)
    }

    private fun sitePackage(): ByteArray {
        val rows = listOf(LocationPackageRow(UUID.randomUUID().toString(), "North Depot", "SW1A 1AA", 51.501, -0.142, 150, "WORK", null, null))
        val product = LocationPackageGenerator.newProduct("Depots", "towertrail", "TowerTrail")
        return LocationPackageGenerator.create(BuilderWorkbook(rows, sha256(byteArrayOf(1)), true), product, "installation-code".toCharArray())
    }

    companion object {
        private val SIGNER = "TowerTrail test signer".toByteArray()
        private lateinit var published: File
        private lateinit var server: Process
        private lateinit var address: String

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).toHexString()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            published = Files.createTempDirectory("update-server").toFile()
            // The publisher's release: an APK and its details, signed like the installed app.
            val apk = File(published, "towertrail-2.apk").apply { writeBytes("release 2".toByteArray()) }
            File("${apk.path}.properties").writeText(
                "applicationId=uk.co.drameren.towertrailmc\nversionCode=2\nversionName=2.0\nsignerSha256=${sha256(SIGNER)}\n",
            )
            // The key is the one stubs/https-keys.sh made for every stand-in; the test JVM trusts it.
            server = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "stubs/updates/UpdateServer.java",
                published.path, "0", "target/stubs/server.p12", "changeit",
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            address = server.inputStream.bufferedReader().readLine().substringAfter("listening on ")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            // Closing its standard input ends the server.
            server.outputStream.close()
            server.waitFor()
            published.deleteRecursively()
        }
    }
}
