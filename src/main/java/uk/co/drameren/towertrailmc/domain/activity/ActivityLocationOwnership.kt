/*
 * Distinguishes read-only package ownership from personal repository ownership.
 */
package uk.co.drameren.towertrailmc.domain.activity

enum class ActivityLocationOwnership {
    READ_ONLY_PACKAGE,
    PERSONAL_REPOSITORY
}
