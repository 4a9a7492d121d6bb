/*
 * Sorts Person values by their name field in ascending natural order.
 */
package co.raldevio.workspace

class NewChatByName : Comparator<Person> {
    override fun compare(o1: Person, o2: Person): Int = compareValues(o1.name, o2.name)
}
