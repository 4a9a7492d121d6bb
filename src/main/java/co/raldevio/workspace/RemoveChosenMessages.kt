package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

// Remove every picked message, toasting any note the store returns, then clear the selection.
suspend fun removeChosenMessages(
    chosen: List<Msg>,
    context: Context,
    picked: MutableState<Set<String>>,
) {
    for (msg in chosen) {
        val r = Store.remove(msg)
        if (r != null) toast(context, r)
    }
    // The selection is cleared only after every removal has been attempted, even when some
    // returned a note.
    picked.value = emptySet()
}
