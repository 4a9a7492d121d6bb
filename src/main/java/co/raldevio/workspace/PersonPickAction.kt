/*
 * Binds one person to a pick callback as a no-argument action.
 */
package co.raldevio.workspace

class PersonPickAction(
    private val onPick: (Person) -> Unit,
    private val person: Person,
) : () -> Unit {
    override fun invoke() {
        onPick(person)
    }
}
