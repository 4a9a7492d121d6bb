/*
 * Orders people by name with String.compareTo, so uppercase sorts before lowercase.
 */
package co.raldevio.workspace

class PersonNameComparator : Comparator<Person> {
  override fun compare(a: Person, b: Person): Int {
    return compareValues(a.name, b.name)
  }
}
