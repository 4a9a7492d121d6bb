/*
 * Orders Person values by their name, using its natural ordering.
 */
package co.raldevio.workspace

class MentionPickNameComparator<T> : Comparator<Person> {
    override fun compare(first: Person, second: Person): Int {
        return compareValues(first.name, second.name)
    }
}
