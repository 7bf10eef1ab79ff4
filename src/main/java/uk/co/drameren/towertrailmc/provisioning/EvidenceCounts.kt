/*
 * Holds three tallies whose names mirror the WORK, PERSONAL and NONE evidence buckets.
 */
package uk.co.drameren.towertrailmc.provisioning

data class EvidenceCounts(val work: Int, val personal: Int, val none: Int)
