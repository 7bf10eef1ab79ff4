package uk.co.drameren.towertrailmc.provisioning

/**
 * Evidence classification buckets.
 */
enum class EvidenceClass {
    WORK,
    PERSONAL,
    /**
     * NONE is a bucket of its own, tallied apart from WORK and PERSONAL.
     */
    NONE,
}
