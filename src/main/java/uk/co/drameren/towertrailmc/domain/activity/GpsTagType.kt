/*
 * Tells the two GPS tag kinds apart, one marking a drive's start and one its end.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class GpsTagType {
    DRIVE_START,
    DRIVE_END,
}
