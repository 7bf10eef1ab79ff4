/*
 * Scheduled WorkManager job that re-registers transition updates through the shared controller.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RegistrationRefreshWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // While no controller exists yet, the job retries with no attempt limit.
        val controller = TrackingRuntime.controller ?: return Result.retry()
        val refreshed = controller.refreshRegistration(reason = "Scheduled refresh")
        // A failed refresh retries on attempts 0 and 1. From attempt 2 the job reports success, so
        // a persistent failure ends the run instead of retrying forever.
        return if (!refreshed && runAttemptCount < 2) {
            Result.retry()
        } else {
            Result.success()
        }
    }
}
