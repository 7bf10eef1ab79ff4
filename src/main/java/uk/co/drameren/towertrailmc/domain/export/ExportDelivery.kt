package uk.co.drameren.towertrailmc.domain.export

/**
 * How a prepared export leaves the app: saved to a chosen document or shared to another app.
 */
enum class ExportDelivery {
    SAVE,
    SHARE,
}
