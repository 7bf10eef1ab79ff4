/*
 * Lists the four documents the generator can save, each with a MIME type and a description used in
 * progress and result messages.
 */
package uk.co.drameren.towertrailmc.ui.developer

enum class GeneratorDocument(val mime: String, val description: String) {
    TEMPLATE(WORKBOOK_MIME, "workbook template"),
    PACKAGE("application/octet-stream", "Location Package"),
    PREPARED(WORKBOOK_MIME, "prepared workbook"),
    DEFINITION("application/json", "package definition")
}
