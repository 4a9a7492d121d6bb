package co.raldevio.workspace

import android.content.Context

/** Cancels the event by deleting it on the server, then reloads the calendar. */
suspend fun cancelEvent(event: Ev, ctx: Context, onDismiss: () -> Unit) {

    try {
        // Dismissal and reload happen only if this delete succeeds; otherwise a toast explains.
        Net.delete("/api/calendar/events/${event.id}")
        toast(ctx, "Cancelled. Everyone invited was told.")
        onDismiss()
        Cal.reload()
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't cancel.")
    }
}
