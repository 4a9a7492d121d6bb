/*
 * Tap handler that passes the person's id to onPerson.
 */
package co.raldevio.workspace

class PersonTapAction(
    private val onPerson: (Int) -> Unit,
    private val p: Person
) : () -> Unit {

    override fun invoke() {
        onPerson(p.id)
    }
}
