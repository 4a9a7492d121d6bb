/*
 * Draws a TextButton whose click launches a coroutine in scope that passes the save fields as a
 * JSONObject to `ChatInfoScreen$save` and turns editingState off when that call returns true. The
 * click handler is kept in the composition and rebuilt only when its keys change.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// "Save" action of the chat-info edit view: stores the trimmed name (and About,
// except for groups) and leaves edit mode once the save succeeds.
internal class ChatInfoSaveButton(
    private val scope: CoroutineScope,
    private val chan: Chan,
    private val context: Context,
    private val grp: Boolean,
    private val nState: MutableState<String>,
    private val aboutState: MutableState<String>,
    private val editingState: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int,
    ) {
        // The body runs unless the low two bits of changed equal 2 and the composer is skipping;
        // in that case the previous output is kept.
        if ((((changed and 3) != 2) || !composer.skipping)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -2078447610,
                    changed,
                    -1,
                    "co.raldevio.workspace.ChatInfoScreen.<anonymous> (ChatInfo.kt:198)",
                )
            }
            composer.startReplaceGroup(1602652742)
            // Only scope, chan, context and grp are keys; the MutableState fields are not
            // compared, and their values are read only when the handler runs.
            val invalid =
                (
                    (
                        composer.changedInstance(scope) or
                            composer.changedInstance(chan)
                    ) or composer.changedInstance(context)
                ) or composer.changed(grp)
            // On first composition this is Composer.Empty, so the handler is built and stored;
            // later passes reuse it while the keys are unchanged.
            var cached = composer.rememberedValue()
            if (invalid ||
                (cached === Composer.Empty)
            ) {
                val value: () -> Unit =
                    function0@ {
                        // The click returns at once, and the save runs inside the launched
                        // coroutine.
                        scope.launch {
                            val ok =
                                `ChatInfoScreen$save`(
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
                    }
                composer.updateRememberedValue(value)
                cached = value
            }
            composer.endReplaceGroup()
            // The button is disabled while the name is blank, so "   " can't be saved as an empty
            // name.
            TextButton(
                onClick = cached as Function0<Unit>,
                enabled = nState.value.isNotBlank(),
                content = `ComposableSingletons$ChatInfoKt`.lambda_4,
                composer = composer,
                changed = 805306368,
                changed1 = 506,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
