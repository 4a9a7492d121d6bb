/*
 * Wraps a day callback as a no-argument click handler bound to one date.
 */
package co.raldevio.workspace

import java.time.LocalDate

internal class DayClick(private val onDay: (LocalDate) -> Unit, private val day: LocalDate) : Function0<Unit> {
    override fun invoke() { onDay(day) }
}
