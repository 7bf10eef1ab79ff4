package uk.co.drameren.towertrailmc.data.export

import java.time.ZoneId
import java.util.concurrent.CancellationException
import uk.co.drameren.towertrailmc.data.activity.ActivityDatabase
import uk.co.drameren.towertrailmc.data.location.LocationReference
import uk.co.drameren.towertrailmc.data.mileage.MileageDatabase
import uk.co.drameren.towertrailmc.data.mileage.RoomMileageRepository
import uk.co.drameren.towertrailmc.domain.export.ExportPreparation
import uk.co.drameren.towertrailmc.domain.export.ExportProduct
import uk.co.drameren.towertrailmc.domain.export.ExportRequest

/**
 * Prepares exports, sending each request down the activity or mileage path.
 */
class TowerTrailExportRepository(
    private val activityDatabase: ActivityDatabase,
    private val mileageDatabase: MileageDatabase,
    private val mileageRepository: RoomMileageRepository,
    private val locationLookup: suspend () -> List<LocationReference> = {
        WarehouseLocationReferenceDataSource.currentLocations()
    },
) {
    private val activityDao = activityDatabase.derivationDao()
    private val mileageDao = mileageDatabase.mileageDao()

    suspend fun prepare(
        request: ExportRequest,
        refreshComparisons: Boolean = true,
        allowWarnings: Boolean = false,
    ): ExportPreparation {
        return try {
            // This when has no else branch, so each new ExportProduct must be routed here before
            // it compiles.
            when (request.product) {
                ExportProduct.ACTIVITY_EVIDENCE -> {
                    // This path ignores refreshComparisons and allowWarnings; anything
                    // activityExport throws becomes a Failure.
                    ExportPreparation.Ready(activityExport(request))
                }

                ExportProduct.SIMPLE_JOURNEY,
                ExportProduct.STANDARD_MILEAGE,
                ExportProduct.MILEAGE_AUDIT,
                    -> prepareMileage(request, refreshComparisons, allowWarnings)
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating; otherwise the general
            // Exception catch below would turn it into a Failure.
            throw cancelled
        } catch (invalid: IllegalArgumentException) {
            // Caught before Exception so invalid requests keep their own fallback text when the
            // message is null.
            ExportPreparation.Failure(invalid.message ?: "The export request is invalid.")
        } catch (failure: Exception) {
            ExportPreparation.Failure(failure.message ?: "The export could not be prepared.")
        }
    }

    private companion object {
        val LONDON_ZONE: ZoneId = ZoneId.of("Europe/London")
        const val UNKNOWN_LOCATION = "Unknown location"
    }
}
