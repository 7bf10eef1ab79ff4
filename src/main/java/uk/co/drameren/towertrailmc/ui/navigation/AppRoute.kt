/*
 * Names each navigation destination with its shown title and a flag that menuRoutes filters on to
 * build the menu.
 */
package uk.co.drameren.towertrailmc.ui.navigation

enum class AppRoute(val title: String, val showInMenu: Boolean) {
    MILEAGE("Mileage Entry", true),
    ODOMETER_READINGS("Odometer Readings", true),
    ACTIVITY("Activity tracker", true),
    REVIEW("Review", true),
    VEHICLE_DETAILS("Vehicle Details", true),
    EXPORT("Export", true),
    HELP("Help", true),
    SETTINGS("Settings", true),
    ACTIVITY_SETUP("Activity Setup", false),
    ACTIVITY_JOURNEY("Journey Summary", false),
    LOCATION_PACKAGES("Location packages", false),
    PRIVATE_LOCATIONS("Personal locations", false),
    UPDATES("Updates", false),
    DEVELOPER_TOOLS("Developer tools", false)
}

/**
 * Keeps declaration order: the eight routes through SETTINGS appear, the six after it do not.
 */
val menuRoutes: List<AppRoute> = AppRoute.entries.filter(AppRoute::showInMenu)
