/*
 * Immutable snapshot for the provisioning screen: optional personal database metadata, import
 * session, protected location rows and a loaded flag.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import uk.co.drameren.towertrailmc.data.activity.PersonalDatabaseMetadata
import uk.co.drameren.towertrailmc.provisioning.ProtectedPersonalRow

data class ProvisioningUiState(
    val personalDatabase: PersonalDatabaseMetadata? = null,
    val importSession: ImportSession = ImportSession.Idle,
    val locations: List<ProtectedPersonalRow> = emptyList(),
    val loaded: Boolean = false,
)
