/*
 * The roles a row may take. validateRow ties each role other than NONE to an evidence class.
 */
package uk.co.drameren.towertrailmc.provisioning

enum class LocationRole {
    NONE,
    HOME,
    KEY_LOCATION,
    GARAGE,
    SHOP
}
