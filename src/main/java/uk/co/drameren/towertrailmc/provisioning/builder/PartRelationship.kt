/*
 * Pairs a relationship type with a part path as a value, compared by both fields.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal data class PartRelationship(val type: String, val path: String)
