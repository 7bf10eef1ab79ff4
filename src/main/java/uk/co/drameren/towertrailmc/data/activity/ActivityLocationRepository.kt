package uk.co.drameren.towertrailmc.data.activity

import java.util.Locale

/**
 * The root locale keeps lowercasing independent of device language.
 */
internal fun normalizedName(value: String): String = value.trim().lowercase(Locale.ROOT).replace(nameWhitespace, " ")
private val nameWhitespace = Regex("\\s+")

/**
 * "ab1 2cd" becomes "AB12CD".
 */
internal fun normalizedPostcode(value: String): String = value.filterNot { it.isWhitespace() }.uppercase(Locale.ROOT)
