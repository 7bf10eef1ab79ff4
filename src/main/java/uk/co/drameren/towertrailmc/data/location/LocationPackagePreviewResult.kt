/*
 * Sealed preview outcome: Ready wraps a LocationPackagePreview, while Rejected wraps the
 * LocationPackageFailure instead.
 */
package uk.co.drameren.towertrailmc.data.location

import uk.co.drameren.towertrailmc.provisioning.LocationPackageFailure

sealed interface LocationPackagePreviewResult {
    data class Ready(val preview: LocationPackagePreview) : LocationPackagePreviewResult

    data class Rejected(val failure: LocationPackageFailure) : LocationPackagePreviewResult
}
