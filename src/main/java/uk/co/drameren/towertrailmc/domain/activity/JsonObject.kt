package uk.co.drameren.towertrailmc.domain.activity

/**
 * Keys keep their source order; StrictJson refuses duplicate keys before building one.
 */
data class JsonObject(val values: Map<String, JsonValue>) : JsonValue
