/*
 * User-entered names for a new product; complete is true only when all three are non-blank.
 */
package uk.co.drameren.towertrailmc.ui.developer

data class PackageDraft(
    val displayName: String = "",
    val publisherId: String = "",
    val publisherName: String = "",
) {
    val complete: Boolean
        get() = displayName.isNotBlank() && publisherId.isNotBlank() && publisherName.isNotBlank()
}
