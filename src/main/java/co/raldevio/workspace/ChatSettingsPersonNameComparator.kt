/*
 * Orders Person values by name, using the natural ordering of the name's type.
 */
package co.raldevio.workspace

import java.util.Comparator

class ChatSettingsPersonNameComparator : Comparator<Person> {
    override fun compare(a: Person, b: Person): Int {
        return kotlin.comparisons.compareValues(a.name, b.name)
    }
}
