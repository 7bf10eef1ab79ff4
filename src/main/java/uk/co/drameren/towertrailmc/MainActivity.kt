/*
 * Sets up the app's single screen by building seven ViewModels from shared objects held by
 * TowerTrailApplication and passing them to the Compose root. Each ViewModel comes from a
 * ViewModelProvider scoped to this activity, so instances survive configuration changes and a
 * factory runs only when no instance exists yet. The provisioning and location-package ViewModels
 * both get a hook that calls the mileage repository's freezeHistoricalEndpoints. The UI is wrapped
 * in the app theme and gets a callback that finishes the activity.
 */
package uk.co.drameren.towertrailmc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import uk.co.drameren.towertrailmc.ui.TowerTrailApp
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModel
import uk.co.drameren.towertrailmc.ui.activity.ActivityViewModelFactory
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModel
import uk.co.drameren.towertrailmc.ui.developer.LocationGeneratorViewModelFactory
import uk.co.drameren.towertrailmc.ui.export.ExportViewModel
import uk.co.drameren.towertrailmc.ui.export.ExportViewModelFactory
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModel
import uk.co.drameren.towertrailmc.ui.mileage.MileageViewModelFactory
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.LocationPackagesViewModelFactory
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModel
import uk.co.drameren.towertrailmc.ui.provisioning.ProvisioningViewModelFactory
import uk.co.drameren.towertrailmc.ui.theme.TowerTrailMCTheme
import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModel
import uk.co.drameren.towertrailmc.ui.updates.UpdateViewModelFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast throws a ClassCastException unless the manifest names TowerTrailApplication as
        // the application class.
        val app = application as TowerTrailApplication
        // The mileage and activity ViewModels both read the same combinedLocationProvider
        // instance.
        val mileageViewModel = ViewModelProvider(
            this,
            MileageViewModelFactory(
                repository = app.mileageRepository,
                lastVehicleStore = app.lastVehicleStore,
                locations = app.combinedLocationProvider
            )
        )[MileageViewModel::class.java]
        // The hook is passed as a lambda rather than called here. The repository is looked up
        // through app each time the hook runs.
        val provisioningViewModel = ViewModelProvider(
            this,
            ProvisioningViewModelFactory(
                locationRepository = app.activityLocationRepository,
                beforeLocationMutation = { app.mileageRepository.freezeHistoricalEndpoints() }
            )
        )[ProvisioningViewModel::class.java]
        // The trailing lambda is the same hook given to provisioning, so both paths that change
        // locations reach the same mileage repository call.
        val locationPackagesViewModel = ViewModelProvider(
            this,
            LocationPackagesViewModelFactory(app.locationPackageRepository) {
                app.mileageRepository.freezeHistoricalEndpoints()
            }
        )[LocationPackagesViewModel::class.java]
        val activityViewModel = ViewModelProvider(
            this,
            ActivityViewModelFactory(
                repository = app.activityDerivationRepository,
                trackingController = app.trackingController,
                locationProvider = app.combinedLocationProvider
            )
        )[ActivityViewModel::class.java]
        val exportViewModel = ViewModelProvider(
            this,
            ExportViewModelFactory(app.exportRepository)
        )[ExportViewModel::class.java]
        // The update and location-generator factories take the whole application instead of single
        // dependencies.
        val updateViewModel = ViewModelProvider(
            this,
            UpdateViewModelFactory(app)
        )[UpdateViewModel::class.java]
        val locationGeneratorViewModel = ViewModelProvider(
            this,
            LocationGeneratorViewModelFactory(app)
        )[LocationGeneratorViewModel::class.java]

        setContent {
            TowerTrailMCTheme {
                // remember(this) keeps one finish reference across recompositions, so
                // TowerTrailApp does not get a new callback on each pass. The key changes only
                // when the activity instance does.
                TowerTrailApp(
                    mileageViewModel = mileageViewModel,
                    provisioningViewModel = provisioningViewModel,
                    locationPackagesViewModel = locationPackagesViewModel,
                    activityViewModel = activityViewModel,
                    exportViewModel = exportViewModel,
                    updateViewModel = updateViewModel,
                    locationGeneratorViewModel = locationGeneratorViewModel,
                    onExitApp = remember(this) { this::finish }
                )
            }
        }
    }
}
