package uk.co.drameren.towertrailmc.domain.activity

/**
 * The JSON null literal.
 */
object JsonNull : JsonValue
