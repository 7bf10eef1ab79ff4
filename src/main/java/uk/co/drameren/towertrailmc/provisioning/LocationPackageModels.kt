/*
 * Trims and normalizes raw location-type and source-flag strings, turning blank input into null,
 * and counts rows per evidence class.
 */
package uk.co.drameren.towertrailmc.provisioning

import java.util.Locale

const val FUELSAVE_FLAG = "fuelsave"

fun List<LocationPackageRow>.evidenceCounts(): EvidenceCounts =
    EvidenceCounts(
        count { it.evidenceClass == EvidenceClass.WORK },
        count { it.evidenceClass == EvidenceClass.PERSONAL },
        count { it.evidenceClass == EvidenceClass.NONE },
    )

/**
 * The type is matched after trimming and upper-casing, so " work " gives WORK, while null, blank
 * or unknown types give NONE.
 */
fun resolveEvidenceClass(locationType: String?): EvidenceClass =
    when (normalizeLocationType(locationType)) {
        "WORK" -> EvidenceClass.WORK
        "PERSONAL" -> EvidenceClass.PERSONAL
        else -> EvidenceClass.NONE
    }

fun normalizeLocationType(value: String?): String? =
    value?.trim()?.takeIf { it.isNotEmpty() }?.uppercase(Locale.ROOT)

/**
 * Any casing of fuelsave becomes the lowercase constant, and other flags keep their case after
 * trimming.
 */
fun normalizeSourceFlag(value: String?): String? =
    value.normalizedNullable()?.let { normalized ->
        if (normalized.equals(FUELSAVE_FLAG, ignoreCase = true)) FUELSAVE_FLAG else normalized
    }

internal fun String?.normalizedNullable(): String? =
    this?.trim()?.takeIf { it.isNotEmpty() }
