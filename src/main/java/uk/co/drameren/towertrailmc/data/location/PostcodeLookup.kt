package uk.co.drameren.towertrailmc.data.location

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class PostcodeLookup(private val get: (String) -> String = ::fetchPostcodeJson) {
    suspend fun coordinates(postcode: String): PostcodeSuggestion = withContext(Dispatchers.IO) {
        val value = postcode.filterNot(Char::isWhitespace).uppercase(Locale.UK)
        // Whitespace is removed and letters uppercased first, so "sw1a 1aa" becomes "SW1A1AA"
        // before matching.
        require(Regex("[A-Z]{1,2}[0-9][A-Z0-9]?[0-9][A-Z]{2}").matches(value)) { "Enter a complete postcode, or use manual coordinates." }
        // BT postcodes are rejected here, before any network request.
        if (value.startsWith("BT")) throw IllegalArgumentException("Northern Ireland lookup is unavailable; enter details manually.")
        val root = JSONObject(get("https://api.postcodes.io/postcodes/$value"))
        parse(root.optJSONObject("result"))
    }

    suspend fun nearest(latitude: Double, longitude: Double): PostcodeSuggestion = withContext(Dispatchers.IO) {
        // Rough bounding box around Great Britain
        require(latitude.isFinite() && longitude.isFinite() && latitude in 49.8..61.0 && longitude in -8.5..2.0) { "Lookup is limited to Great Britain; enter details manually." }
        // Rough bounding box around Northern Ireland
        require(latitude !in 53.9..55.5 || longitude !in -8.3..-5.35) { "Lookup is unavailable near Northern Ireland; enter details manually." }
        // Asks only for the closest postcode within 2000 metres; an empty result reaches parse as
        // null.
        val url = "https://api.postcodes.io/postcodes?lat=$latitude&lon=$longitude&limit=1&radius=2000"
        val root = JSONObject(get(url))
        parse(root.optJSONArray("result")?.optJSONObject(0))
    }

    private fun parse(row: JSONObject?): PostcodeSuggestion {
        require(row != null) { "No nearby postcode found. Your entries are unchanged; enter details manually." }
        // Both lookups pass through this check, so any result outside England, Scotland or Wales
        // is rejected.
        require(row.optString("country") in setOf("England", "Scotland", "Wales") && row.optString("postcode").startsWith("BT", true).not()) { "Only Great Britain lookup results are available. Enter details manually." }
        val latitude = row.optDouble("latitude", Double.NaN)
        val longitude = row.optDouble("longitude", Double.NaN)
        require(latitude.isFinite() && longitude.isFinite()) { "No reference coordinates available. Enter details manually." }
        // Distance becomes null when absent or not finite.
        return PostcodeSuggestion(row.getString("postcode"), latitude, longitude, row.optDouble("distance", Double.NaN).takeIf(Double::isFinite))
    }
}
