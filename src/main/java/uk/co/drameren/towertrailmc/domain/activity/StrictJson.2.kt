package uk.co.drameren.towertrailmc.domain.activity

/**
 * Unknown keys are reported before missing ones, each sorted for a stable message; an empty
 * allowed list accepts only an empty object.
 */
internal fun JsonObject.only(path: String, vararg allowed: String) {
    val expected = allowed.toSet()
    val unknown = values.keys - expected
    if (unknown.isNotEmpty()) throw IllegalArgumentException("Unknown ruleset key(s) at $path: ${unknown.sorted().joinToString()}.")
    val missing = expected - values.keys
    if (missing.isNotEmpty()) throw IllegalArgumentException("Missing ruleset key(s) at $path: ${missing.sorted().joinToString()}.")
}

internal fun JsonObject.obj(key: String, path: String): JsonObject = values[key] as? JsonObject ?: error("Expected object at $path.$key.")
internal fun JsonObject.array(key: String, path: String): JsonArray = values[key] as? JsonArray ?: error("Expected array at $path.$key.")
internal fun JsonObject.string(key: String, path: String): String = (values[key] as? JsonString)?.value ?: error("Expected string at $path.$key.")
/**
 * Parses the raw number text, so "3.0" or anything beyond Int range fails instead of truncating.
 */
internal fun JsonObject.int(key: String, path: String): Int = (values[key] as? JsonNumber)?.raw?.toIntOrNull() ?: error("Expected whole number at $path.$key.")
internal fun JsonObject.bool(key: String, path: String): Boolean = (values[key] as? JsonBoolean)?.value ?: error("Expected boolean at $path.$key.")
/**
 * Fails on the first non-string element, naming its index.
 */
internal fun JsonArray.strings(path: String): List<String> = values.mapIndexed { i, value -> (value as? JsonString)?.value ?: error("Expected string at $path[$i].") }
