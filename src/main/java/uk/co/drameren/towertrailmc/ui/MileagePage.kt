/*
 * Lists the mileage screens with their display titles; ROOT's title is an empty string.
 */
package uk.co.drameren.towertrailmc.ui

enum class MileagePage(val title: String) {
    ROOT(""),
    NEW_VEHICLE("Add vehicle"),
    VEHICLE_DETAILS("Vehicle details"),
    TIMELINE("Mileage Entry"),
    REPORTS("Mileage reports"),
    READING("Odometer reading"),
    REPORT("Mileage report"),
    JOURNEY_GPS("Journey Summary")
}
