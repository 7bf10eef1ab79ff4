/*
 * Records where the device is for a tag event, running as a background job. It reads the event id,
 * tag type and event time from its input, tries to get one current location fix, and passes the
 * outcome to the shared event sink. Once the inputs pass their checks, the job always builds a
 * record. The record holds either coordinates or a status saying why no fix was taken. Its
 * evidence id is built from the text "eventId:tagType". Follow-up derivation for the event time is
 * scheduled only after the sink accepts the record.
 */
package uk.co.drameren.towertrailmc.tracking

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.core.location.LocationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class EndpointLocationWorker(
    appContext: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(appContext, parameters) {
    override suspend fun doWork(): Result {
        // Without a registered sink there is nowhere to store the result, so the job asks to run
        // again later instead of failing.
        val sink = TrackingRuntime.eventSink ?: return Result.retry()
        val eventId = inputData.getString("event_id") ?: return Result.failure()
        val tagType = inputData.getString("tag_type") ?: return Result.failure()
        // A missing time reads as the default 0, so it is rejected along with any negative value
        // as bad input.
        val eventTimeMs = inputData.getLong("event_time", 0L)
            .takeIf { it > 0L } ?: return Result.failure()
        val startedAtMs = System.currentTimeMillis()
        val evidenceId = stableSha256("$eventId:$tagType")
        val captured = captureLocation(
            eventId = eventId,
            evidenceId = evidenceId,
            tagType = tagType,
            startedAtMs = startedAtMs,
        )
        // runAttemptCount starts at 0, so a rejected write is retried on attempts 0 and 1 and
        // fails for good on the third run, when the count is 2.
        return if (sink.persistEndpointLocation(captured)) {
            TrackingWorkScheduler.enqueueScopedDerivation(applicationContext, eventTimeMs)
            Result.success()
        } else if (runAttemptCount >= 2) {
            Result.failure()
        } else {
            Result.retry()
        }
    }

    private suspend fun captureLocation(
        eventId: String,
        evidenceId: String,
        tagType: String,
        startedAtMs: Long,
    ): CapturedEndpointLocation {
        val context = applicationContext
        val coarseGranted = context.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either coarse or fine permission counts as foreground access; background access is
        // checked only from Android Q on and is treated as granted below it.
        val foregroundGranted = coarseGranted || context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val backgroundGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (!foregroundGranted || !backgroundGranted) {
            return missingEvidence(
                evidenceId = evidenceId,
                eventId = eventId,
                tagType = tagType,
                status = "MISSING_PERMISSION",
                attemptedAt = startedAtMs,
            )
        }
        val locationManager = context.getSystemService(LocationManager::class.java)
        // A missing manager and location turned off both yield UNAVAILABLE without calling the
        // fused provider.
        if (locationManager == null || !LocationManagerCompat.isLocationEnabled(locationManager)) {
            return missingEvidence(
                evidenceId = evidenceId,
                eventId = eventId,
                tagType = tagType,
                status = "UNAVAILABLE",
                attemptedAt = startedAtMs,
            )
        }

        return try {
            // Accepts a cached fix up to 30 s old and lets the provider search for up to 8 s.
            val request = CurrentLocationRequest.Builder()
                .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                .setMaxUpdateAgeMillis(30_000L)
                .setDurationMillis(8_000L)
                .build()
            val cancellationSource = CancellationTokenSource()
            val location = try {
                // The 9 s timeout guards above the 8 s request duration. A timeout and a task that
                // completes with a null location both leave location null, which is reported as
                // TIMEOUT.
                withTimeoutOrNull(9_000L) {
                    LocationServices.getFusedLocationProviderClient(applicationContext)
                        .getCurrentLocation(request, cancellationSource.token)
                        .await()
                }
            } finally {
                // Cancelling in finally stops the provider request however the wait ends,
                // including on timeout or coroutine cancellation.
                cancellationSource.cancel()
            }

            if (location == null) {
                missingEvidence(
                    evidenceId = evidenceId,
                    eventId = eventId,
                    tagType = tagType,
                    status = "TIMEOUT",
                    attemptedAt = startedAtMs,
                )
            } else {
                CapturedEndpointLocation(
                    evidenceId = evidenceId,
                    eventId = eventId,
                    tagType = tagType,
                    status = "CAPTURED",
                    latitude = location.latitude,
                    longitude = location.longitude,
                    accuracyMeters = location.accuracy,
                    fixTimeEpochMillis = location.time,
                    capturedTimeEpochMillis = System.currentTimeMillis(),
                    attemptedAtEpochMillis = startedAtMs,
                )
            }
        } catch (error: SecurityException) {
            // A SecurityException from the provider call is recorded with the same status as a
            // failed permission check.
            missingEvidence(evidenceId, eventId, tagType, "MISSING_PERMISSION", startedAtMs)
        } catch (error: Exception) {
            // Coroutine cancellation also arrives as an exception, so this rethrows if the job is
            // no longer active rather than recording it as FAILED.
            coroutineContext.ensureActive()
            missingEvidence(evidenceId, eventId, tagType, "FAILED", startedAtMs)
        }
    }
}
