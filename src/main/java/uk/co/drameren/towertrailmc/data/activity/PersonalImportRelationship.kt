/*
 * Six fixed kinds of relationship a personal import can have, from new to version conflict.
 */
package uk.co.drameren.towertrailmc.data.activity

enum class PersonalImportRelationship {
    NEW,
    REPLACEMENT,
    UPDATE,
    DOWNGRADE,
    ALREADY_INSTALLED,
    VERSION_CONFLICT,
}
