/*
 * Holds the screen state the view model publishes; a non-null progress means an operation is
 * running, and most actions are ignored while it is set.
 */
package uk.co.drameren.towertrailmc.ui.developer

import uk.co.drameren.towertrailmc.provisioning.builder.BuilderProduct

internal data class LocationGeneratorState(
    val workbook: WorkbookSummary? = null,
    val draft: PackageDraft = PackageDraft(),
    val update: BuilderProduct? = null,
    val generated: BuilderProduct? = null,
    val progress: String? = null,
    val notice: GeneratorNotice? = null,
)
