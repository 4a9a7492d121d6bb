package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block for scope.launch that saves name and about; the scope argument is unused.
 */
class SaveChatSettings(
    private val c: Chan,
    private val ctx: Context,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Members and note keep their defaults.
        saveChatSettings(c, ctx, nameState, aboutState)
    }
}

/**
 * Saves the sheet's name and about (groups have no about) and, when given, the members, as one
 * PUT of the channel document; note is the toast on success. True when the save went through.
 */
suspend fun saveChatSettings(c: Chan, ctx: Context, nameState: MutableState<String>, aboutState: MutableState<String>,
                             members: List<Int>? = null, note: String? = null): Boolean =
    saveChan(c, ctx, { raw ->
        raw.put("name", nameState.value.trim().ifEmpty { c.name })
        if (!c.group) raw.put("about", aboutState.value.trim())
        if (members != null) raw.put("members", org.json.JSONArray(members.distinct()))
    }, note ?: "Saved")
