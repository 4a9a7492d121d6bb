/*
 * Binds one event to an open callback as a no-argument click handler.
 */
package co.raldevio.workspace

internal class WeekListEventClick(private val onOpen: (Ev) -> Unit, private val e: Ev) : Function0<Unit> {
    override fun invoke() { onOpen(e) }
}
