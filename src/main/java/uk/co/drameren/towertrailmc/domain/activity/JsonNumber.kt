package uk.co.drameren.towertrailmc.domain.activity

/**
 * Keeps the number as its source text, so readers decide how strictly to convert it.
 */
data class JsonNumber(val raw: String) : JsonValue
