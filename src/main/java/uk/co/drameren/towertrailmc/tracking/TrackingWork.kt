/*
 * Tracking helpers: a runtime permission check, and a factory for a CapturedEndpointLocation that
 * records an attempt with no location data.
 */
package uk.co.drameren.towertrailmc.tracking

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * The arguments are positional, so the nulls follow the constructor's parameter order, and
 * reordering those parameters shifts them.
 */
internal fun missingEvidence(
    evidenceId: String,
    eventId: String,
    tagType: String,
    status: String,
    attemptedAt: Long
) = CapturedEndpointLocation(
    evidenceId,
    eventId,
    tagType,
    status,
    null,
    null,
    null,
    null,
    null,
    attemptedAt
)
