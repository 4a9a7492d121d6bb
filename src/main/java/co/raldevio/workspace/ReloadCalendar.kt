/*
 * A suspend wrapper whose only step is calling Cal.reload.
 */
package co.raldevio.workspace

internal suspend fun reloadCalendar() {
  Cal.reload()
}
