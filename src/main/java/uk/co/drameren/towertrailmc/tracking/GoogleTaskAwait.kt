/*
 * Turns a Play services Task into a suspending call by resuming the waiting coroutine from the
 * task's completion listener.
 */
package uk.co.drameren.towertrailmc.tracking

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        when {
            // A cancelled task cancels the coroutine, and a failure without an exception still
            // resumes with an error.
            task.isCanceled -> continuation.cancel()
            task.isSuccessful -> continuation.resume(task.result)
            else -> continuation.resumeWithException(
                task.exception ?: IllegalStateException("Google Play services task failed."),
            )
        }
    }
}
