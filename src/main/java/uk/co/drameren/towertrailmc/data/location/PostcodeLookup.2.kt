package uk.co.drameren.towertrailmc.data.location

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Fetches url as UTF-8 text. The cast needs an https URL. Throws IllegalArgumentException on any
 * non-200 reply or an oversized body.
 */
private fun fetchPostcodeJson(url: String): String {
    val connection = URL(url).openConnection() as HttpsURLConnection
    try {
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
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
            while (true) {
                val read = reader.read(buffer)
                if (read < 0) {
                    break
                }
                // Cap the response size so an oversized body is rejected.
                if (output.length + read > 32_768) {
                    throw IllegalArgumentException("Lookup response was invalid.")
                }
                // This runs only after the cap check, so a body of exactly 32,768 chars is
                // accepted.
                output.appendRange(buffer, 0, read)
            }
            output.toString()
        }
    } finally {
        // This runs on every exit, including the exceptions thrown above.
        connection.disconnect()
    }
}
