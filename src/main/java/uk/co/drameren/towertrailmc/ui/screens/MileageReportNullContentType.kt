package uk.co.drameren.towertrailmc.ui.screens

/**
 * Returns null for every item, so every item has the same (null) content type.
 */
object MileageReportNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
