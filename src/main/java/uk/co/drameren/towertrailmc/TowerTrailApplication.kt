/*
 * Builds the app's shared services once in onCreate and passes tracking events from the tracking
 * layer into the activity and mileage repositories. Two databases are opened first. The location,
 * derivation, mileage and export services are built on top of them, and several receive lambdas
 * that read a location snapshot from combinedLocationProvider. A sink object is handed to
 * TrackingRuntime. It turns captured transitions and endpoint fixes into repository writes and
 * maps each write outcome to a simple result. Construction order matters, because the sink can be
 * called before mileageRepository is assigned.
 */
package uk.co.drameren.towertrailmc

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.activity.ActivityDerivationRepository
import uk.co.drameren.towertrailmc.data.activity.ActivityLocationRepository
import uk.co.drameren.towertrailmc.data.activity.ActivityRebuildResult
import uk.co.drameren.towertrailmc.data.activity.LocationEvidenceWriteResult
import uk.co.drameren.towertrailmc.data.activity.RawTransitionWriteResult
import uk.co.drameren.towertrailmc.data.export.TowerTrailExportRepository
import uk.co.drameren.towertrailmc.data.location.CombinedLocationProvider
import uk.co.drameren.towertrailmc.data.location.LocationPackageRepository
import uk.co.drameren.towertrailmc.data.location.LocationPackageStore
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository
import uk.co.drameren.towertrailmc.domain.activity.ActivityLocationEvidence
import uk.co.drameren.towertrailmc.domain.activity.GpsTagType
import uk.co.drameren.towertrailmc.domain.activity.LocationEvidenceStatus
import uk.co.drameren.towertrailmc.domain.activity.RawActivityTransition
import uk.co.drameren.towertrailmc.tracking.CapturedEndpointLocation
import uk.co.drameren.towertrailmc.tracking.CapturedTransition
import uk.co.drameren.towertrailmc.tracking.RawPersistResult
import uk.co.drameren.towertrailmc.tracking.TrackingController
import uk.co.drameren.towertrailmc.tracking.TrackingEventSink
import uk.co.drameren.towertrailmc.tracking.TrackingRuntime
import uk.co.drameren.towertrailmc.ui.mileage.LastVehicleStore

class TowerTrailApplication : Application() {
    /**
     * Each service is assigned once in onCreate and is read-only from outside; reading one before
     * onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var lastVehicleStore: LastVehicleStore
        private set
    lateinit var activityLocationRepository: ActivityLocationRepository
        private set
    lateinit var locationPackageRepository: LocationPackageRepository
        private set
    lateinit var combinedLocationProvider: CombinedLocationProvider
        private set
    lateinit var activityDerivationRepository: ActivityDerivationRepository
        private set
    lateinit var trackingController: TrackingController
        private set
    lateinit var exportRepository: TowerTrailExportRepository
        private set
    lateinit var mileageRepository: RoomMileageRepository
        private set
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope or its
     * other children, and Dispatchers.IO keeps this work off the main thread.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        val mileageDatabase = MileageDatabase.create(this)
        lastVehicleStore = LastVehicleStore(this)
        val activityDatabase = ActivityDatabase.create(this)
        activityLocationRepository = ActivityLocationRepository(activityDatabase)
        locationPackageRepository = LocationPackageRepository(database = activityDatabase, store = LocationPackageStore(this))
        combinedLocationProvider = CombinedLocationProvider(locationPackageRepository, activityLocationRepository)
        // The lambda calls derivationSnapshot() each time the repository invokes it, not once
        // here.
        activityDerivationRepository = ActivityDerivationRepository(activityDatabase, { combinedLocationProvider.derivationSnapshot() })
        trackingController = TrackingController(this)
        // From this point tracking callbacks can reach the sink, but mileageRepository is only
        // assigned on the next statement, so publishMileageWindow checks for that.
        TrackingRuntime.install(trackingController, applicationTrackingSink())
        mileageRepository = RoomMileageRepository(
            database = mileageDatabase,
            activityRepository = activityDerivationRepository,
            locationLookup = { combinedLocationProvider.lookupSnapshot() }
        )
        exportRepository = TowerTrailExportRepository(
            activityDatabase = activityDatabase,
            mileageDatabase = mileageDatabase,
            mileageRepository = mileageRepository,
            locationLookup = { combinedLocationProvider.lookupSnapshot() }
        )
        // Both calls run in order inside one coroutine, so reconcileStaleness starts only after
        // reconcile returns, while onCreate returns without waiting for either.
        applicationScope.launch { locationPackageRepository.reconcile(); activityDerivationRepository.reconcileStaleness() }
    }

    private fun applicationTrackingSink(): TrackingEventSink = object : TrackingEventSink {
        // Copies every captured field into a RawActivityTransition and adds the current wall-clock
        // time as the final argument. Both Conflict and Invalid collapse to REJECTED, so the
        // caller cannot tell them apart.
        override suspend fun persistRawTransition(value: CapturedTransition): RawPersistResult {
            val result = activityDerivationRepository.insertRawTransition(RawActivityTransition(value.eventId, value.ingestionIdentity, value.callbackBatchId, value.activityType, value.transitionType, value.eventElapsedRealtimeNanos, value.eventTimeEpochMillis, value.receivedTimeEpochMillis, value.deliveryDelayMillis, System.currentTimeMillis()))
            return when (result) {
                is RawTransitionWriteResult.Inserted -> RawPersistResult.INSERTED
                is RawTransitionWriteResult.AlreadyPresent -> RawPersistResult.ALREADY_PRESENT
                is RawTransitionWriteResult.Conflict, is RawTransitionWriteResult.Invalid -> RawPersistResult.REJECTED
            }
        }

        override suspend fun persistEndpointLocation(value: CapturedEndpointLocation): Boolean {
            // GpsTagType.valueOf and LocationEvidenceStatus.valueOf throw IllegalArgumentException
            // when the string does not exactly match a constant name, so a bad tag fails before
            // any write is attempted.
            val result = activityDerivationRepository.appendLocationEvidence(
                ActivityLocationEvidence(value.evidenceId, value.eventId, GpsTagType.valueOf(value.tagType), LocationEvidenceStatus.valueOf(value.status), value.latitude, value.longitude, value.accuracyMeters, value.fixTimeEpochMillis, value.capturedTimeEpochMillis, value.attemptedAtEpochMillis)
            )
            // AlreadyPresent counts as success, so a redelivered endpoint fix is reported as
            // stored, while Conflict and Invalid report false.
            return when (result) {
                is LocationEvidenceWriteResult.Inserted, is LocationEvidenceWriteResult.AlreadyPresent -> true
                is LocationEvidenceWriteResult.Conflict, is LocationEvidenceWriteResult.Invalid -> false
            }
        }

        // The window is half-open: for start 1000 and end 2000 it covers 1000 through 1999. Only a
        // Complete rebuild returns true. Any other rebuild result returns false and skips the
        // report comparison.
        override suspend fun publishMileageWindow(startEpochMillis: Long, endExclusiveEpochMillis: Long): Boolean {
            val result = activityDerivationRepository.deriveMileageWindow(startEpochMillis, endExclusiveEpochMillis)
            if (result is ActivityRebuildResult.Complete) {
                // The sink is installed before mileageRepository is assigned in onCreate.
                if (::mileageRepository.isInitialized) mileageRepository.compareReportsOverlappingWindow(startEpochMillis, endExclusiveEpochMillis)
                return true
            }
            return false
        }
    }
}
