/*
 * Background job that asks the event sink to publish mileage for one time window given in its
 * input data.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class ScopedDerivationWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        val sink = TrackingRuntime.eventSink ?: return Result.retry()
        val startMillis = inputData.getLong("window_start", 0L)
        val endMillis = inputData.getLong("window_end", 0L)
        // Missing keys read as 0. An absent or empty window, such as start 100 and end 100, fails
        // outright without a retry.
        if (startMillis <= 0L || endMillis <= startMillis) return Result.failure()

        val published = sink.publishMileageWindow(startMillis, endMillis)
        return when {
            published -> Result.success()
            // A failed publish retries on attempts 0 and 1 and fails permanently from attempt 2.
            runAttemptCount < 2 -> Result.retry()
            else -> Result.failure()
        }
    }
}
