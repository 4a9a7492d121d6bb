package co.raldevio.workspace

import android.content.Context
import org.json.JSONObject

/** Answers an invitation with the given RSVP status, then reloads the calendar. */
suspend fun answerEvent(event: Ev, k: String, ctx: Context, onDismiss: () -> Unit) {

    try {
        // onDismiss and the reload run only after this post succeeds; a failure only toasts.
        Net.post("/api/calendar/events/${event.id}/rsvp", JSONObject().put("status", k))
        toast(ctx, "Answered: ${rsvpLabels[k]}")
        onDismiss()
        Cal.reload()
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't answer.")
    }
}
