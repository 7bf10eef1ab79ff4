/*
 * Immutable export screen state; every field defaults to idle or empty, so calling the constructor
 * with no arguments gives the starting state.
 */
package uk.co.drameren.towertrailmc.ui.export

import uk.co.drameren.towertrailmc.domain.export.ExportArtifact

data class ExportUiState(
    val isWorking: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val confirmationMessage: String? = null,
    val pendingSave: ExportArtifact? = null,
    val savePickerLaunched: Boolean = false,
)
