/*
 * Five named outcomes for a location package change, from new install to conflict.
 */
package uk.co.drameren.towertrailmc.data.location

enum class PackageChangeKind {
    NEW_INSTALL,
    ALREADY_INSTALLED,
    UPDATE,
    DOWNGRADE,
    CONFLICT,
}
