/*
 * The sealed root of the JSON value tree, so every implementation must sit in this module and
 * package.
 */
package uk.co.drameren.towertrailmc.domain.activity

sealed interface JsonValue
