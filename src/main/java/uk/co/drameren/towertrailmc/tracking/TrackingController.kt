package uk.co.drameren.towertrailmc.tracking

/**
 * Keeps at most 160 characters. A null or blank message falls back to the class name.
 */
private fun Throwable.safeMessage(): String =
    message?.take(160)?.takeIf { it.isNotBlank() } ?: javaClass.simpleName
