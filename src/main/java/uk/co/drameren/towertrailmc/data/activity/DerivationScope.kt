/*
 * Describes which span of history a derivation covers: either all of it, with no bounds, or one
 * window with fixed bounds.
 */
package uk.co.drameren.towertrailmc.data.activity

internal sealed interface DerivationScope {
    val kind: String
    val startEpochMillis: Long?
    val endExclusiveEpochMillis: Long?

    data object FullHistory : DerivationScope {
        override val kind: String = "FULL_HISTORY"
        override val startEpochMillis: Long? = null
        override val endExclusiveEpochMillis: Long? = null
    }

    /**
     * The end is exclusive, so a window from 1000 to 2000 covers times 1000 through 1999.
     */
    data class MileageWindow(
        override val startEpochMillis: Long,
        override val endExclusiveEpochMillis: Long,
    ) : DerivationScope {
        override val kind: String = "MILEAGE_WINDOW"
    }
}
