/*
 * Sets out the states an import screen can be in as one sealed type, so a when over ImportSession
 * must handle every state. Object states carry nothing, and class states carry the data their step
 * needs.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import uk.co.drameren.towertrailmc.data.activity.PersonalImportRelationship

sealed interface ImportSession {
    data object Idle : ImportSession
    data object FirstReplacementWarning : ImportSession
    /**
     * Both this state and AwaitingExportDestination hold returnToReplacement; error stays null
     * unless a message is given.
     */
    data class AwaitingExportCode(val returnToReplacement: Boolean, val error: String? = null) : ImportSession
    data class AwaitingExportDestination(
        val suggestedFileName: String,
        val returnToReplacement: Boolean
    ) : ImportSession
    data object Exporting : ImportSession
    data class FinalReplacementWarning(val backupCompleted: Boolean, val exportError: String? = null) : ImportSession
    data class AwaitingPassphrase(val fileName: String) : ImportSession
    data object Reading : ImportSession
    /**
     * Equality covers every field, so two previews differ if any count, version or the
     * relationship differs.
     */
    data class Preview(
        val fileName: String,
        val datasetId: String,
        val packageVersion: String,
        val schemaVersion: Int,
        val rowCount: Int,
        val homeCount: Int,
        val personalRoleCount: Int,
        val workEvidenceCount: Int,
        val personalEvidenceCount: Int,
        val zeroEvidenceCount: Int,
        val relationship: PersonalImportRelationship
    ) : ImportSession
    data object Installing : ImportSession
    data class Message(val text: String, val success: Boolean) : ImportSession
}
