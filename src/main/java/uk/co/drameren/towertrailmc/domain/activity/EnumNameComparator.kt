/*
 * Orders enum constants of any type alphabetically by name rather than by declaration order.
 */
package uk.co.drameren.towertrailmc.domain.activity

class EnumNameComparator : Comparator<Enum<*>> {
    override fun compare(a: Enum<*>, b: Enum<*>): Int = compareValues(a.name, b.name)
}
