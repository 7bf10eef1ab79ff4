/*
 * Pairs nullable personal dataset metadata with a list of private locations in one immutable
 * value.
 */
package uk.co.drameren.towertrailmc.data.activity

data class PersonalMatchingSnapshot(
    val metadata: PersonalDatabaseMetadata?,
    val locations: List<PrivateLocationEntity>,
)
