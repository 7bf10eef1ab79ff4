/*
 * Turns a Great Britain postcode into coordinates, or coordinates into the nearest postcode, using
 * postcodes.io. Each public method checks its input locally, fetches JSON through get on the IO
 * dispatcher, and hands one result row to parse to build a PostcodeSuggestion. The local checks,
 * the row checks and the default fetcher signal failure with IllegalArgumentException messages
 * addressed to the user.
 */
package uk.co.drameren.towertrailmc.data.location

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Locale
import javax.net.ssl.HttpsURLConnection

/**
 * get takes a full request URL and returns the body text, so a replacement can supply responses
 * without the network.
 */
class PostcodeLookup(private val get: (String) -> String = ::fetchPostcodeJson) {
    suspend fun coordinates(postcode: String): PostcodeSuggestion = withContext(Dispatchers.IO) {
        // Whitespace is stripped and letters uppercased first, so " sw1a 1aa " becomes SW1A1AA,
        // which the pattern reads as SW, 1, optional A, then 1AA.
        val value = postcode.filterNot(Char::isWhitespace).uppercase(Locale.UK)
        require(Regex("[A-Z]{1,2}[0-9][A-Z0-9]?[0-9][A-Z]{2}").matches(value)) { "Enter a complete postcode, or use manual coordinates." }
        // BT postcodes are refused before any request is sent, and parse checks returned rows
        // again.
        if (value.startsWith("BT")) throw IllegalArgumentException("Northern Ireland lookup is unavailable; enter details manually.")
        val root = JSONObject(get("https://api.postcodes.io/postcodes/$value"))
        parse(root.optJSONObject("result"))
    }

    suspend fun nearest(latitude: Double, longitude: Double): PostcodeSuggestion = withContext(Dispatchers.IO) {
        // Rough bounding box around Great Britain
        require(latitude.isFinite() && longitude.isFinite() && latitude in 49.8..61.0 && longitude in -8.5..2.0) { "Lookup is limited to Great Britain; enter details manually." }
        // Rough bounding box around Northern Ireland
        require(latitude !in 53.9..55.5 || longitude !in -8.3..-5.35) { "Lookup is unavailable near Northern Ireland; enter details manually." }
        // limit=1 asks only for the closest postcode within 2000 metres, and an empty or missing
        // result array reaches parse as null.
        val url = "https://api.postcodes.io/postcodes?lat=$latitude&lon=$longitude&limit=1&radius=2000"
        val root = JSONObject(get(url))
        parse(root.optJSONArray("result")?.optJSONObject(0))
    }

    private fun parse(row: JSONObject?): PostcodeSuggestion {
        require(row != null) { "No nearby postcode found. Your entries are unchanged; enter details manually." }
        // A row is kept only when its country is England, Scotland or Wales and its postcode does
        // not start with BT in any letter case.
        require(row.optString("country") in setOf("England", "Scotland", "Wales") && row.optString("postcode").startsWith("BT", true).not()) { "Only Great Britain lookup results are available. Enter details manually." }
        val latitude = row.optDouble("latitude", Double.NaN)
        val longitude = row.optDouble("longitude", Double.NaN)
        require(latitude.isFinite() && longitude.isFinite()) { "No reference coordinates available. Enter details manually." }
        // A missing or non-finite distance becomes null, not NaN.
        return PostcodeSuggestion(row.getString("postcode"), latitude, longitude, row.optDouble("distance", Double.NaN).takeIf(Double::isFinite))
    }
}

private fun fetchPostcodeJson(url: String): String {
    val connection = URL(url).openConnection() as HttpsURLConnection
    try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // With redirects off, a 3xx answer is not HTTP_OK and fails like any other non-200 status.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
            throw IllegalArgumentException(
                "Lookup unavailable. Your entries are unchanged; try later or enter details manually.",
            )
        }
        return BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8), 8_192).use { reader ->
            val buffer = CharArray(4_096)
            val output = StringBuilder()
            // Reads in 4,096-char chunks, so after eight full chunks the body holds 32,768 chars
            // and any further read throws.
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) {
                    break
                }
                // Cap the response size so an oversized body is rejected.
                if (output.length + read > 32_768) {
                    throw IllegalArgumentException("Lookup response was invalid.")
                }
                output.appendRange(buffer, 0, read)
            }
            output.toString()
        }
    } finally {
        // Runs after success and after every exception above.
        connection.disconnect()
    }
}
