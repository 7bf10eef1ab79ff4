package uk.co.drameren.towertrailmc.ui.screens

/**
 * Returns null for every item, so no item carries its own key.
 */
object MileageReportNullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
