package uk.co.drameren.towertrailmc.ui

import uk.co.drameren.towertrailmc.domain.mileage.MileageSnapshot
import uk.co.drameren.towertrailmc.domain.mileage.OdometerReading
import uk.co.drameren.towertrailmc.domain.mileage.Vehicle
import java.util.Locale

// Picks the active vehicle with the latest reading, else the most recently created active vehicle.
fun preferredActiveVehicleId(snapshot: MileageSnapshot): String? {
    val activeVehicles = snapshot.vehicles.filter { it.isActive }
    if (activeVehicles.isEmpty()) return null
    val activeIds = activeVehicles.mapTo(LinkedHashSet()) { it.vehicleId }

    // Equal times fall back to the larger readingId, so the pick is stable.
    snapshot.readings.asSequence()
        .filter { activeIds.contains(it.vehicleId) }
        .maxWithOrNull(
            compareBy<OdometerReading> { it.recordedAtEpochMillis }
                .thenBy { it.readingId },
        )
        ?.vehicleId
        ?.let { return it }

    return activeVehicles.maxWithOrNull(
        compareBy<Vehicle> { it.createdAtEpochMillis }
            .thenBy { it.vehicleId },
    )?.vehicleId
}

// Cycles to the next active vehicle by registration, wrapping around; starts at the first if currentId is unknown.
fun nextActiveVehicleId(vehicles: List<Vehicle>, currentId: String?): String? {
    val active = vehicles.filter { it.isActive }
        .sortedWith(compareBy { it.registration.uppercase(Locale.ROOT) })
    if (active.isEmpty()) return null
    val index = active.indexOfFirst { it.vehicleId == currentId }
    // An unknown or null currentId gives index -1, so the first vehicle is returned; with three
    // vehicles, index 2 wraps to (2 + 1).mod(3) = 0.
    return active[(index + 1).mod(active.size)].vehicleId
}
