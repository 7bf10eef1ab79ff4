/*
 * A JSON array node that holds an ordered list of nested JsonValue elements.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class JsonArray(val values: List<JsonValue>) : JsonValue
