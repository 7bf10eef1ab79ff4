/*
 * Exercises MileageViewModel's write operations against the real repository, built as the app
 * builds it. Each write moves uiState.operation away from Idle and Saving to a result, and
 * finished() polls for that result. The test then waits for the snapshot to show the write. A
 * collector launched on the main dispatcher keeps uiState live for the test, and leave cancels it.
 * clearOperation runs between writes because finished() would otherwise return the previous result
 * at once.
 */
package uk.co.drameren.towertrailmc.ui.mileage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.drameren.towertrailmc.TowerTrailApplication
import uk.co.drameren.towertrailmc.domain.mileage.ClosingReadingInput
import uk.co.drameren.towertrailmc.domain.mileage.NewVehicleInput
import uk.co.drameren.towertrailmc.domain.mileage.VehicleDetailsInput
import uk.co.drameren.towertrailmc.tracking.waitUntil

/** MileageViewModel as MainActivity builds it, over the application's repository and database. */
@RunWith(RobolectricTestRunner::class)
class MileageViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<TowerTrailApplication>()
    private val viewModel = MileageViewModelFactory(app.mileageRepository, app.lastVehicleStore, app.combinedLocationProvider)
        .create(MileageViewModel::class.java)
    // The screen's subscription: uiState is shared only while collected.
    private val screen = CoroutineScope(Dispatchers.Main).launch { viewModel.uiState.collect {} }
    /**
     * The opening date is three days before the last completed accounting day, so a reading one
     * day after opening still falls on a completed day.
     */
    private val opening = viewModel.previousCompletedAccountingDate().minusDays(3)

    @After
    fun leave() = screen.cancel()

    @Test
    fun createsAVehicleAndSavesAReadingReportingEachWrite() {
        // vehicle() gives every vehicle 12,000 opening miles on the opening date.
        viewModel.createVehicle(vehicle("TT11 AAA"))
        val created = finished() as MileageOperation.Success
        assertEquals(OperationKind.CREATE_VEHICLE, created.kind)
        waitUntil { viewModel.uiState.value.snapshot.vehicles.any { it.vehicleId == created.id && it.registration == "TT11 AAA" } }
        // The created vehicle becomes the last one chosen.
        assertEquals(created.id, app.getSharedPreferences("mileage_navigation", Context.MODE_PRIVATE).getString("last_vehicle_id", null))

        viewModel.clearOperation()
        // 12,040 miles is 40 more than the opening 12,000, dated one day after opening.
        viewModel.saveReading(ClosingReadingInput(created.id, opening.plusDays(1), 12_040, "Week one"))
        assertEquals(OperationKind.SAVE_READING, (finished() as MileageOperation.Success).kind)
        // The operation's Success can arrive before the snapshot has the reading, so the test
        // waits for the reading separately.
        waitUntil { viewModel.uiState.value.snapshot.readings.any { it.odometerMiles == 12_040L } }
    }

    @Test
    fun refusedWritesReportWhyAndADuplicateRegistrationIsSavedOnlyOnceConfirmed() {
        viewModel.createVehicle(vehicle("TT22 BBB"))
        val first = (finished() as MileageOperation.Success).id
        viewModel.clearOperation()

        // 11,000 is below the vehicle's opening 12,000, and the test expects this write to end in
        // Error.
        viewModel.saveReading(ClosingReadingInput(first, opening.plusDays(1), 11_000, null))
        assertTrue(finished() is MileageOperation.Error)
        viewModel.clearOperation()

        viewModel.createVehicle(vehicle("TT22 BBB"))
        // Creating the same registration again stops at DuplicateRegistration, which carries the
        // existing vehicle's id, instead of saving.
        assertEquals(MileageOperation.DuplicateRegistration(first), finished())
        viewModel.confirmDuplicateRegistration()
        // After confirmation the create goes ahead, and the new Success id differs from the first
        // vehicle's id.
        waitUntil { viewModel.uiState.value.operation is MileageOperation.Success }
        assertNotEquals(first, (viewModel.uiState.value.operation as MileageOperation.Success).id)
    }

    private fun vehicle(registration: String) =
        NewVehicleInput(VehicleDetailsInput(registration, null, null, null, null, null, null), opening, 12_000)

    private fun finished(): MileageOperation {
        // Any operation other than Idle or Saving counts as a finished result.
        waitUntil { viewModel.uiState.value.operation.let { it != MileageOperation.Idle && it != MileageOperation.Saving } }
        return viewModel.uiState.value.operation
    }
}
