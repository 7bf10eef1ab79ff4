/*
 * Carries one user-facing message and whether it reports an error.
 */
package uk.co.drameren.towertrailmc.ui.developer

data class GeneratorNotice(val message: String, val error: Boolean)
