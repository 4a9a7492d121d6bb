/*
 * Draws a TextButton whose click launches a coroutine in scope that passes the save fields as a
 * JSONObject to saveChan and turns editingState off when that call returns true.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// "Save" action of the chat-info edit view: stores the trimmed name (and About,
// except for groups) and leaves edit mode once the save succeeds.
@Composable
internal fun ChatInfoSaveButton(
    scope: CoroutineScope,
    chan: Chan,
    context: Context,
    grp: Boolean,
    nState: MutableState<String>,
    aboutState: MutableState<String>,
    editingState: MutableState<Boolean>,
) {
    // The button is disabled while the name is blank, so "   " can't be saved as an empty
    // name.
    TextButton(
        onClick = {
            // The click returns at once, and the save runs inside the launched
            // coroutine.
            scope.launch {
                val ok =
                    saveChan(
                        chan,
                        context,
                        { json: JSONObject ->
                            json.put("name", nState.value.trim())
                            // For groups only the name is put; otherwise About is
                            // added too, both trimmed at click time, e.g. "  Team  "
                            // becomes "Team".
                            if (!grp) {
                                json.put("about", aboutState.value.trim())
                            }
                        },
                        "Saved",
                    )
                // When the call returns false, edit mode stays on and the entered text
                // remains.
                if (ok) {
                    editingState.value = false
                }
            }
        },
        enabled = nState.value.isNotBlank(),
    ) { Text("Save") }
}
