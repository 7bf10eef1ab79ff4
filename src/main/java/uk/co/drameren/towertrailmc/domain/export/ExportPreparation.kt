/*
 * Models the three outcomes of preparing an export: a ready artifact, a confirmation prompt, or a
 * failure message.
 */
package uk.co.drameren.towertrailmc.domain.export

sealed interface ExportPreparation {
    data class Ready(val artifact: ExportArtifact) : ExportPreparation

    data class ConfirmationRequired(val message: String) : ExportPreparation

    data class Failure(val message: String) : ExportPreparation
}
