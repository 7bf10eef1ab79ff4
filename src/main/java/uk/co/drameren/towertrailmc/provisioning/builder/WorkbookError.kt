/*
 * Rejection of any workbook, carrying a user-facing message.
 */
package uk.co.drameren.towertrailmc.provisioning.builder

internal class WorkbookError(message: String) : IllegalArgumentException(message)
