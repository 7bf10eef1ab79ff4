/*
 * A JSON boolean node that wraps a single true or false value as a JsonValue.
 */
package uk.co.drameren.towertrailmc.domain.activity

data class JsonBoolean(val value: Boolean) : JsonValue
