/*
 * Prepares picked files on the IO dispatcher and hands them to ChatFiles.scheduleFiles together
 * with the caption and UI state.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadAndScheduleFiles(
    cap: String,
    uris: List<Uri>,
    ctx: Context,
    scope: CoroutineScope,
    uploading: SnapshotStateMap<String, Pair<String, Float>>,
    ch: String,
    sending: MutableIntState,
    text: MutableState<String>,
) {
    // Pictures become the pair returned by smaller, and other files become (uri, null); there is
    // no full-size option, so every picture is shrunk.
    val prepared = withContext(Dispatchers.IO) { uris.map { if (isPicture(ctx, it)) smaller(ctx, it) else it to null } }
    ChatFiles.scheduleFiles(ctx, scope, uploading, ch, sending, text, prepared, cap)
}
