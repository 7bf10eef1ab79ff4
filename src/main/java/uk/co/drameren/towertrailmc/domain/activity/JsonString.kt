package uk.co.drameren.towertrailmc.domain.activity

/**
 * Holds the string with its escapes already decoded.
 */
data class JsonString(val value: String) : JsonValue
