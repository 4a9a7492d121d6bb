package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readJsonState(state: MutableState<JSONObject>): JSONObject = state.value
private fun readBooleanState(state: MutableState<Boolean>): Boolean = state.value
private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readShotsState(state: MutableState<Pair<List<Shot>, Int>>): Pair<List<Shot>, Int> = state.value
private fun readStringState(state: MutableState<String>): String = state.value

// Resolves the DM and starts a call with this person.
internal fun startPersonCall(scope: CoroutineScope, uid: Int, ctx: Context, name: String, video: Boolean): Job = scope.launch {
    // When dmWith returns null, no call starts and the launched job simply completes.
    Store.dmWith(uid)?.let { CallActivity.start(ctx, it, video, name) }
}
