package uk.co.drameren.towertrailmc.ui.screens

/**
 * Title and detail pair of an export product card.
 */
internal data class ProductDescription(val title: String, val detail: String)
