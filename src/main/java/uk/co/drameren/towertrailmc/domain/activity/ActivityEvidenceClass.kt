/*
 * Tags a location's evidence as work, personal or neither.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class ActivityEvidenceClass { WORK, PERSONAL, NONE }
