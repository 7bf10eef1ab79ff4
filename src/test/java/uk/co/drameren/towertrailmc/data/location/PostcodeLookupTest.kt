/*
 * Checks PostcodeLookup's postcode-to-coordinates and nearest-postcode queries against a local
 * server process that is started once for the whole class, and checks the input rules that refuse
 * a postcode before any request is made. startServer launches the server with the test JDK's java
 * launcher and blocks until the server's first output line says it is listening. stopServer kills
 * the process and waits for it to exit. The first two tests depend on that server. The third
 * builds a lookup whose fetch function fails on any request.
 */
package uk.co.drameren.towertrailmc.data.location

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the app's lookup against stubs/postcodes/PostcodeServer.java, which this class starts on
 * 127.0.0.1:443; the build maps the service's host name there and trusts the stand-in's key.
 */
@RunWith(RobolectricTestRunner::class)
class PostcodeLookupTest {
    companion object {
        private var server: Process? = null

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Uses the JDK that is running the tests, so the server needs nothing else installed;
            // passing a .java file runs it in single-file source mode.
            val java = File(System.getProperty("java.home"), "bin/java").path
            val process = ProcessBuilder(
                java, "stubs/postcodes/PostcodeServer.java", "127.0.0.1", "443",
                "target/stubs/server.p12", "changeit", "stubs/postcodes/postcodes.csv",
            ).redirectErrorStream(true).start()
            // Stored before the readiness check, so stopServer can still kill the process if that
            // check throws.
            server = process
            // Blocks until the server prints a line. Because redirectErrorStream merges stderr
            // into stdout, a startup error becomes this line and shows up in the check's message.
            // A null here means the process ended without printing anything.
            val firstLine = process.inputStream.bufferedReader().readLine()
            check(firstLine?.startsWith("listening") == true) { "Postcode stand-in did not start: $firstLine" }
        }

        @JvmStatic
        @AfterClass
        fun stopServer() {
            server?.destroy()
            server?.waitFor()
        }
    }

    private val lookup = PostcodeLookup()

    @Test
    fun findsAPostcodesCoordinatesAndTheNearestPostcodeToAPoint() = runBlocking {
        // Leading and trailing spaces and lower case still match, because the expected result
        // holds the trimmed, upper-case postcode.
        val found = lookup.coordinates(" sw1a 1aa ")
        assertEquals(PostcodeSuggestion("SW1A 1AA", 51.501009, -0.141588, null), found)

        val nearest = lookup.nearest(51.5014, -0.1419)
        assertEquals("SW1A 1AA", nearest.postcode)
        // Latitude differs by 0.000391°, about 43 m, and longitude by 0.000312°, about 22 m at
        // this latitude, which comes to roughly 49 m; the 2 m tolerance absorbs rounding in the
        // distance formula.
        assertEquals(49.0, nearest.distanceMetres!!, 2.0)
    }

    @Test
    fun unknownPostcodesAndEmptyAreasReportThatLookupGaveNothing() = runBlocking {
        // The inner runBlocking is needed because assertThrows takes a plain block that cannot
        // suspend.
        val unknown = assertThrows(IllegalArgumentException::class.java) { runBlocking { lookup.coordinates("ZZ1 1ZZ") } }
        assertTrue(unknown.message!!.startsWith("Lookup unavailable"))
        val nothingNear = assertThrows(IllegalArgumentException::class.java) { runBlocking { lookup.nearest(52.0, -1.0) } }
        assertTrue(nothingNear.message!!.startsWith("No nearby postcode found"))
    }

    @Test
    fun malformedAndNorthernIrelandPostcodesAreRefusedBeforeAnyRequest() {
        // The constructor takes the URL fetch function. This one throws AssertionError, which is
        // not an IllegalArgumentException, so any request would make assertThrows fail the test.
        val offline = PostcodeLookup { url -> throw AssertionError("requested $url") }
        val malformed = assertThrows(IllegalArgumentException::class.java) { runBlocking { offline.coordinates("SW1A") } }
        assertEquals("Enter a complete postcode, or use manual coordinates.", malformed.message)
        val northernIreland = assertThrows(IllegalArgumentException::class.java) { runBlocking { offline.coordinates("BT1 5GS") } }
        assertTrue(northernIreland.message!!.startsWith("Northern Ireland lookup is unavailable"))
    }
}
