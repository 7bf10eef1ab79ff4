/*
 * Schedules the app's background refresh and tracking work through WorkManager, with every request
 * under a unique work name so repeated calls don't pile up duplicates. The daily registration
 * refresh repeats every 24 hours, and its first run is set to fall at the next 04:00 in London.
 * The lifecycle refresh runs once, and each new call takes the place of any pending one. Endpoint
 * location work is keyed by event and tag type. Scoped derivation work is keyed by the mileage
 * accounting-day window that contains the event. The public key constants name the input data the
 * workers read back.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import uk.co.drameren.towertrailmc.domain.time.MileageAccountingDayPolicy

object TrackingWorkScheduler {
    fun scheduleDailyRefresh(context: Context, now: ZonedDateTime = ZonedDateTime.now(LONDON)) {
        // A 24-hour period with a 1-hour flex window, so the refresh may run in the last hour of
        // each period.
        val request = PeriodicWorkRequestBuilder<RegistrationRefreshWorker>(24, TimeUnit.HOURS, 1, TimeUnit.HOURS)
            .setInitialDelay(delayUntilNextRefresh(now).toMillis(), TimeUnit.MILLISECONDS)
            .addTag(DAILY_REFRESH_WORK)
            .build()
        // Uses a fixed unique name with UPDATE, so calling this again changes the existing
        // periodic work instead of enqueuing a second copy.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(DAILY_REFRESH_WORK, ExistingPeriodicWorkPolicy.UPDATE, request)
    }

    fun cancelDailyRefresh(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(DAILY_REFRESH_WORK)
    }

    fun enqueueLifecycleRefresh(context: Context) {
        val request = OneTimeWorkRequestBuilder<RegistrationRefreshWorker>().build()
        // REPLACE cancels any lifecycle refresh still pending or running, then enqueues this one.
        WorkManager.getInstance(context).enqueueUniqueWork(LIFECYCLE_REFRESH_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    fun enqueueEndpointLocation(context: Context, eventId: String, tagType: String, eventTimeEpochMillis: Long) {
        val request = OneTimeWorkRequestBuilder<EndpointLocationWorker>()
            .setInputData(Data.Builder()
                .putString(KEY_EVENT_ID, eventId)
                .putString(KEY_TAG_TYPE, tagType)
                .putLong(KEY_EVENT_TIME, eventTimeEpochMillis)
                .build())
            .build()
        // The name joins event id and tag type, for example "towertrail-endpoint-e1-start", and
        // KEEP ignores a repeat request while one under that name is pending or running.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "towertrail-endpoint-$eventId-$tagType",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun enqueueScopedDerivation(context: Context, eventTimeEpochMillis: Long) {
        // Maps the event instant to its accounting date, then to that day's window, so every event
        // in the same day yields the same start and end, and so the same work name.
        val date = MileageAccountingDayPolicy.dateFor(Instant.ofEpochMilli(eventTimeEpochMillis))
        val window = MileageAccountingDayPolicy.windowFor(date)
        val start = window.start.toEpochMilli()
        val end = window.endExclusive.toEpochMilli()
        val request = OneTimeWorkRequestBuilder<ScopedDerivationWorker>()
            .setInputData(Data.Builder().putLong(KEY_WINDOW_START, start).putLong(KEY_WINDOW_END, end).build())
            .build()
        // APPEND_OR_REPLACE queues this run after any unfinished work for the same window, or
        // replaces that chain if it has failed or been cancelled.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "towertrail-live-window-$start-$end",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    // Time until the next 04:00 in London, today if still ahead, otherwise tomorrow.
    internal fun delayUntilNextRefresh(now: ZonedDateTime): Duration {
        var next = now.toLocalDate().atTime(LocalTime.of(4, 0)).atZone(LONDON)
        // At 03:30 the delay is 30 minutes; at exactly 04:00 isAfter is false, so the next run is
        // tomorrow, 24 hours away.
        if (!next.isAfter(now)) next = next.plusDays(1)
        return Duration.between(now, next)
    }

    private val LONDON: ZoneId = ZoneId.of("Europe/London")
    private const val DAILY_REFRESH_WORK = "towertrail-registration-refresh"
    private const val LIFECYCLE_REFRESH_WORK = "towertrail-lifecycle-registration-refresh"
    /**
     * Workers must read their input data with these same keys.
     */
    const val KEY_EVENT_ID = "event_id"
    const val KEY_TAG_TYPE = "tag_type"
    const val KEY_EVENT_TIME = "event_time"
    const val KEY_WINDOW_START = "window_start"
    const val KEY_WINDOW_END = "window_end"
}
