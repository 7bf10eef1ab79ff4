/*
 * Runs one postcode or coordinate lookup at a time for a form and publishes loading, suggestion or
 * error through a read-only state flow. A new lookup cancels the previous job, and dismiss cancels
 * it and clears the state.
 */
package uk.co.drameren.towertrailmc.ui.provisioning

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import uk.co.drameren.towertrailmc.data.location.PostcodeLookup

class PostcodeLookupViewModel : ViewModel() {
    private val repository = PostcodeLookup()
    private val mutableState = MutableStateFlow(PostcodeLookupState())
    val state: StateFlow<PostcodeLookupState> = mutableState.asStateFlow()
    private var lookupJob: Job? = null

    fun lookup(formId: String, postcode: String?, latitude: Double?, longitude: Double?) {
        // A repeat call for the form that is already loading is ignored, so double taps do not
        // restart it; a call for another form continues and replaces the running lookup.
        if (mutableState.value.formId == formId && mutableState.value.loading) return
        // Cancelling here stops the older lookup before this form's loading state is published.
        lookupJob?.cancel()
        mutableState.value = PostcodeLookupState(formId = formId, loading = true)
        lookupJob = viewModelScope.launch {
            try {
                // A postcode takes precedence; otherwise both coordinates are required.
                val suggestion = if (postcode != null) {
                    repository.coordinates(postcode)
                } else {
                    repository.nearest(
                        requireNotNull(latitude) { "Enter valid coordinates first." },
                        requireNotNull(longitude) { "Enter valid coordinates first." },
                    )
                }
                mutableState.value = PostcodeLookupState(formId = formId, suggestion = suggestion)
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancellation from a newer lookup or from dismiss ends the
                // coroutine instead of appearing as an error.
                throw cancelled
            } catch (exception: Exception) {
                // An IllegalArgumentException, such as the one requireNotNull throws for a missing
                // coordinate, carries a message meant for the user; any other failure shows the
                // generic offline text.
                val message = if (exception is IllegalArgumentException) {
                    exception.message
                } else {
                    "Lookup unavailable or offline. Your entries are unchanged; enter details manually."
                }
                mutableState.value = PostcodeLookupState(formId = formId, error = message)
            }
        }
    }

    fun dismiss() {
        lookupJob?.cancel()
        mutableState.value = PostcodeLookupState()
    }
}
