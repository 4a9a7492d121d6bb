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
