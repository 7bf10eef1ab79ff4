package uk.co.drameren.towertrailmc.ui.screens

/**
 * Title and detail pair, private and visible only within this file.
 */
private data class ProductDescription(val title: String, val detail: String)
