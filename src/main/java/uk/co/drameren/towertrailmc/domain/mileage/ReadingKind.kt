/*
 * The two kinds a reading can have: opening or closing.
 */
package uk.co.drameren.towertrailmc.domain.mileage

enum class ReadingKind {
    OPENING,
    CLOSING,
}
