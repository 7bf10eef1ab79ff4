/*
 * Models the steps of handling one location package as a closed set of states: idle, reading,
 * previewing a parsed package, waiting for a code, installing, and a result message.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import uk.co.drameren.towertrailmc.data.location.LocationPackagePreview

sealed interface LocationPackageSession {
    data object Idle : LocationPackageSession
    data object Reading : LocationPackageSession
    data class Preview(val fileName: String, val packagePreview: LocationPackagePreview) : LocationPackageSession
    data class AwaitingCode(val fileName: String) : LocationPackageSession
    data object Installing : LocationPackageSession
    data class Message(val text: String, val success: Boolean) : LocationPackageSession
}
