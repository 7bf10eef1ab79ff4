package uk.co.drameren.towertrailmc.ui.screens

/**
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
class MileageReportContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
