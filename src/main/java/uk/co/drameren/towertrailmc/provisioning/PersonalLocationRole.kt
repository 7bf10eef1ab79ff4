/*
 * Converts free-text role values to LocationRole and back to display labels.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.util.Locale

/**
 * Trims, maps blank to null, uppercases with Locale.ROOT and turns spaces into underscores, so "
 * key location " becomes KEY_LOCATION; null, blank, NONE and PERSONAL give NONE, and anything else
 * throws.
 */
internal fun parseLocationRole(value: String?): LocationRole =
    when (value?.trim()?.ifEmpty { null }?.uppercase(Locale.ROOT)?.replace(' ', '_')) {
        "HOME" -> LocationRole.HOME
        "GARAGE" -> LocationRole.GARAGE
        "SHOP" -> LocationRole.SHOP
        "KEY_LOCATION" -> LocationRole.KEY_LOCATION
        "NONE", "PERSONAL", null -> LocationRole.NONE
        else -> throw IllegalArgumentException("Unrecognised Role.")
    }

internal fun LocationRole.displayName(): String =
    when (this) {
        // NONE has no label, so callers get an empty string.
        LocationRole.NONE -> ""
        LocationRole.HOME -> "Home"
        LocationRole.GARAGE -> "Garage"
        LocationRole.SHOP -> "Shop"
        LocationRole.KEY_LOCATION -> "Key Location"
    }
