package uk.co.drameren.towertrailmc.domain.activity

data class DurationBoundary(
    val millis: Long,
    val inclusive: Boolean,
) {
    /**
     * A null value never passes. With millis 1000, the value 1000 passes only when inclusive is
     * true.
     */
    fun acceptsMaximum(value: Long?): Boolean =
        value != null && (if (inclusive) value <= millis else value < millis)
}
