package co.raldevio.workspace

import kotlin.comparisons.compareValues

// Orders people by name.
class PersonNameComparator : Comparator<Person> {
    /**
     * compareValues puts a null name before any non-null name.
     */
    override fun compare(o1: Person, o2: Person): Int = compareValues(o1.name, o2.name)
}
