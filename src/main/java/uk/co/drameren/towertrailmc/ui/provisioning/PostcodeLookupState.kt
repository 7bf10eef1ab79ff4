/*
 * Tracks one postcode lookup: which form asked, whether it is loading, and its suggestion or
 * error, all empty by default.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import uk.co.drameren.towertrailmc.data.location.PostcodeSuggestion

data class PostcodeLookupState(
    val formId: String? = null,
    val loading: Boolean = false,
    val suggestion: PostcodeSuggestion? = null,
    val error: String? = null
)
